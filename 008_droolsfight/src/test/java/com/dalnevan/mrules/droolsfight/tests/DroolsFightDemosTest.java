package com.dalnevan.mrules.droolsfight.tests;

import com.dalnevan.mrules.Refusal;
import com.dalnevan.mrules.droolsfight.tests.drools.DroolsTest;
import com.dalnevan.mrules.droolsfight.tests.java.JavaTest;
import com.dalnevan.mrules.droolsfight.tests.mrules.MRulesTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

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
		final List<Failure> skipped = new ArrayList<Failure>();
		JUnitCore core = new JUnitCore();
		core.addListener(new RunListener() {
			@Override
			public void testAssumptionFailure(Failure failure) {
				skipped.add(failure);
			}
		});
		Result result = core.run(MRulesTest.class);

		Assert.assertEquals(8, result.getFailureCount());
		Refusal.assertRefused(result);
		for (Failure failure : result.getFailures()) {
			Assert.assertTrue(failure.getTestHeader(), failure.getTestHeader().contains(".xml]"));
		}
		Assert.assertEquals(8, skipped.size());
		for (Failure failure : skipped) {
			Assert.assertTrue(failure.getTestHeader(), failure.getTestHeader().contains(".mrl]"));
		}
	}
}
