package com.dalnevan.mrules.droolsfight.tests;

import com.dalnevan.mrules.Refusal;
import com.dalnevan.mrules.droolsfight.tests.drools.DroolsTest;
import com.dalnevan.mrules.droolsfight.tests.java.JavaTest;
import com.dalnevan.mrules.droolsfight.tests.mrules.MRulesTest;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs each demo class through JUnitCore, as a user does.
 */
public class DroolsFightDemosTest {

	@Test
	public void javaTestValidatesTheMeasures() {
		Result result = JUnitCore.runClasses(JavaTest.class);
		Assert.assertTrue(result.getFailures().toString(), result.wasSuccessful());
		Assert.assertEquals(1, result.getRunCount());
	}

	@Test
	public void droolsTestValidatesTheMeasures() {
		Result result = JUnitCore.runClasses(DroolsTest.class);
		Assert.assertTrue(result.getFailures().toString(), result.wasSuccessful());
		Assert.assertEquals(1, result.getRunCount());
	}

	/**
	 * 4 files of 4 tests: the 8 tests of the XML files end in the licence refusal, the 8 of the
	 * .mrl files are skipped.
	 */
	@Test
	public void mrulesTestEndsInTheLicenceRefusal() {
		Result result = JUnitCore.runClasses(MRulesTest.class);

		Refusal.assertRefused(result);
		Assert.assertEquals(8, result.getFailureCount());
		for (Failure failure : result.getFailures()) {
			Assert.assertTrue(failure.getTestHeader(), failure.getTestHeader().contains(".xml]"));
		}
		Assert.assertEquals(8, result.getAssumptionFailureCount());
		Assert.assertEquals(16, result.getRunCount());
	}
}
