/*
 * Feeds the puzzles from AbstractSudoku to the Drools Sudoku example, asserts that they are
 * solved, and times a batch of solves. Each grid passes through convert before it reaches a Sudoku
 * built on the classpath KIE container. Every solver is validated before solve is called.
 */
package com.dalnevan.mrules.demos.sudoku.java;

import com.dalnevan.mrules.exception.MExecutionException;

import org.drools.examples.sudoku.Sudoku;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.kie.api.KieServices;

public class DroolsTest extends AbstractSudoku {
    @Test
    public void testSimple() {
        ptest("Simple Model", getSimpleModel());
    }

    @Test
    @Ignore
    public void testMepham() {
        ptest("Mepham Diabolical Sudoku", getMephamDiabolicalModel());
    }

    /**
     * Copies a 9x9 int grid into Integer form, turning each 0 into null and boxing every other
     * value. A smaller array throws, and a larger one is read only up to 9x9.
     */
    private Integer[][] convert(int[][] model) {
        Integer[][] modelObj = new Integer[9][9];
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                modelObj[i][j] = model[i][j] == 0 ? null : model[i][j];
            }
        }
        return modelObj;
    }

    private void ptest(String name, int[][] model) {
        Sudoku s = new Sudoku(KieServices.Factory.get().getKieClasspathContainer());
        s.setCellValues(convert(model));

        s.validate();
        System.out.println(s.toString());

        s.solve();
        System.out.println(s.toString());

        Assert.assertTrue(s.isSolved());
    }

    @Test
    public void testSimplePerf() throws MExecutionException {
        // All 100 solvers are built and loaded before timing starts, so construction and the KIE
        // container lookup stay out of the measurement.
        Sudoku[] solvers = new Sudoku[100];
        for (int i = 0; i < solvers.length; i++) {
            solvers[i] = new Sudoku(KieServices.Factory.get().getKieClasspathContainer());
            solvers[i].setCellValues(convert(getSimpleModel()));
        }

        ptestPerf(solvers);
    }

    private void ptestPerf(Sudoku[] solvers) {
        System.err.println("Warmup ...");
        // With 100 solvers, indexes 0 to 49 warm up untimed and indexes 50 to 99 are timed.
        int warmupEnd = solvers.length / 2;
        for (int i = 0; i < warmupEnd; i++) {
            solvers[i].validate();
            solvers[i].solve();
        }

        System.err.println("Starting Drools Solver ...");
        long t0 = System.currentTimeMillis();
        for (int i = warmupEnd; i < solvers.length; i++) {
            solvers[i].validate();
            solvers[i].solve();
        }
        System.err.println("Ending Drools Solver in : " + (System.currentTimeMillis() - t0) + " ms.");
    }
}
