package com.dalnevan.mrules.demos.classroom;

import com.dalnevan.mrules.Refusal;

import org.junit.Test;
import org.junit.runner.JUnitCore;

/**
 * Runs the demo through JUnitCore, as a user does: without a licence the engine refuses it.
 */
public class ClassRoomDemoTest {

	@Test
	public void demoEndsInTheLicenceRefusal() {
		Refusal.assertRefused(JUnitCore.runClasses(ClassRoomTest.class));
	}
}
