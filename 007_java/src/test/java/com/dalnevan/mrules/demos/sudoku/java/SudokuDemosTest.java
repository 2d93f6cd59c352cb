package com.dalnevan.mrules.demos.sudoku.java;

import com.dalnevan.mrules.Refusal;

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
public class SudokuDemosTest {

    @Test
    public void javaTestSolvesTheGrids() {
        Result result = JUnitCore.runClasses(JavaTest.class);
        Assert.assertTrue(result.getFailures().toString(), result.wasSuccessful());
        Assert.assertEquals(5, result.getRunCount());
    }

    @Test
    public void droolsTestSolvesTheSimpleGrid() {
        Result result = JUnitCore.runClasses(DroolsTest.class);
        Assert.assertTrue(result.getFailures().toString(), result.wasSuccessful());
        Assert.assertEquals(2, result.getRunCount());
    }

    /**
     * 24 rows of 6 tests: the 16 rows of the XML files end in the licence refusal, the 8 rows of
     * the .mrl file are skipped.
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

        Assert.assertEquals(96, result.getFailureCount());
        Refusal.assertRefused(result);
        for (Failure failure : result.getFailures()) {
            Assert.assertFalse(failure.getTestHeader(), failure.getTestHeader().contains("[V3 "));
        }
        Assert.assertEquals(48, skipped.size());
        for (Failure failure : skipped) {
            Assert.assertTrue(failure.getTestHeader(), failure.getTestHeader().contains("[V3 "));
        }
    }
}
