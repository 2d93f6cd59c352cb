package com.dalnevan.mrules.demos.employeetransportation;

import com.dalnevan.mrules.Refusal;

import org.junit.Test;
import org.junit.runner.JUnitCore;

/**
 * Runs the demo through JUnitCore, as a user does: without a licence the engine refuses it.
 */
public class EmployeeTransportationDemoTest {

	@Test
	public void demoEndsInTheLicenceRefusal() {
		Refusal.assertRefused(JUnitCore.runClasses(EmployeeTransportationTest.class));
	}
}
