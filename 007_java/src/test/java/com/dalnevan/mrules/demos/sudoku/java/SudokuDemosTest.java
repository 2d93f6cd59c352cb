package com.dalnevan.mrules.demos.sudoku.java;

import com.dalnevan.mrules.Refusal;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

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
        Result result = JUnitCore.runClasses(MRulesTest.class);

        Refusal.assertRefused(result);
        Assert.assertEquals(96, result.getFailureCount());
        for (Failure failure : result.getFailures()) {
            Assert.assertFalse(failure.getTestHeader(), failure.getTestHeader().contains("[V3 "));
        }
        Assert.assertEquals(48, result.getAssumptionFailureCount());
        Assert.assertEquals(144, result.getRunCount());
    }
}
