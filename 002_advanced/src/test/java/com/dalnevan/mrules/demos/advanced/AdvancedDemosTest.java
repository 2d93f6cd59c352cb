package com.dalnevan.mrules.demos.advanced;

import com.dalnevan.mrules.Refusal;

import org.junit.Test;
import org.junit.runner.JUnitCore;

/**
 * Runs the demo through JUnitCore, as a user does: without a licence the engine refuses it.
 */
public class AdvancedDemosTest {

	@Test
	public void demoEndsInTheLicenceRefusal() {
		Refusal.assertRefused(JUnitCore.runClasses(AdvancedTest.class, TestRace.class));
	}
}
