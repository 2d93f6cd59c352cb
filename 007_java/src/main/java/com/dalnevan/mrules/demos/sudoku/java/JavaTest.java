/*
 * Runs the plain Java Solver over the puzzles from AbstractSudoku, asserting the outcome for each
 * and timing batches of solves. dump prints each grid after its solve attempt.
 */
package com.dalnevan.mrules.demos.sudoku.java;

import com.dalnevan.mrules.exception.MExecutionException;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class JavaTest extends AbstractSudoku {
    @Test
    public void testDroolsExamples() {
        for (Map.Entry<String, int[][]> model : getDroolsExamples().entrySet()) {
            boolean solved = new Solver(model.getValue()).solve();
            dump(model.getKey(), model.getValue());
            // The XOR passes when a normal example is solved, or when the entry keyed
            // "!DELIBERATELY BROKEN!" is not solved. For that key, false ^ true is true, while
            // solving it would give true ^ true and fail.
            Assert.assertTrue(solved ^ "!DELIBERATELY BROKEN!".equals(model.getKey()));
        }
    }

    @Test
    public void testSimple() {
        ptest("Simple Model", getSimpleModel());
    }

    @Test
    public void testMepham() {
        ptest("Mepham Diabolical Sudoku", getMephamDiabolicalModel());
    }

    private void ptest(String name, int[][] model) {
        boolean solved = new Solver(model).solve();
        dump(name, model);
        Assert.assertTrue(solved);
    }

    @Test
    public void testSimplePerf() throws MExecutionException {
        // Solvers are created before timing starts so construction is not measured, and each one
        // is solved exactly once.
        Solver[] solvers = new Solver[100];
        for (int i = 0; i < solvers.length; i++) {
            solvers[i] = new Solver(getSimpleModel());
        }

        ptestPerf(solvers);
    }

    @Test
    public void testMephamPerf() throws MExecutionException {
        Solver[] solvers = new Solver[10];
        for (int i = 0; i < solvers.length; i++) {
            solvers[i] = new Solver(getMephamDiabolicalModel());
        }

        ptestPerf(solvers);
    }

    private void ptestPerf(Solver[] solvers) {
        System.err.println("Warmup ...");
        // Integer division sets the split: 100 solvers give 50 warmup and 50 timed, 10 give 5 and
        // 5, and an odd 5 would give 2 and 3.
        int warmupEnd = solvers.length / 2;
        for (int i = 0; i < warmupEnd; i++) {
            solvers[i].solve();
        }

        System.err.println("Starting Solver ...");
        long t0 = System.currentTimeMillis();
        for (int i = warmupEnd; i < solvers.length; i++) {
            solvers[i].solve();
        }
        System.err.println("Ending Solver in : " + (System.currentTimeMillis() - t0) + " ms.");
    }
}
