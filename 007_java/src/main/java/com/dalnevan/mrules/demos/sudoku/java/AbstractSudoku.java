package com.dalnevan.mrules.demos.sudoku.java;

import java.util.LinkedHashMap;
import java.util.Map;

import org.drools.examples.sudoku.swing.SudokuGridSamples;

/**
 * Grids shared by the Java, Drools and MRules tests: 9x9, 0 for an empty cell. Every call returns
 * a fresh array, as the solvers fill it in place.
 */
public abstract class AbstractSudoku {

    /**
     * The samples of the Drools Sudoku example, keyed by their Drools name. One of them, keyed
     * "!DELIBERATELY BROKEN!", has conflicting givens.
     */
    protected Map<String, int[][]> getDroolsExamples() {
        SudokuGridSamples samples = SudokuGridSamples.getInstance();
        Map<String, int[][]> models = new LinkedHashMap<String, int[][]>();
        for (String name : samples.getSampleNames()) {
            Integer[][] sample = samples.getSample(name);
            int[][] model = new int[9][9];
            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < 9; j++) {
                    model[i][j] = sample[i][j] == null ? 0 : sample[i][j];
                }
            }
            models.put(name, model);
        }
        return models;
    }

    /**
     * A grid solved by singles alone.
     */
    protected int[][] getSimpleModel() {
        return new int[][] {
                { 5, 3, 0, 0, 7, 0, 0, 0, 0 },
                { 6, 0, 0, 1, 9, 5, 0, 0, 0 },
                { 0, 9, 8, 0, 0, 0, 0, 6, 0 },
                { 8, 0, 0, 0, 6, 0, 0, 0, 3 },
                { 4, 0, 0, 8, 0, 3, 0, 0, 1 },
                { 7, 0, 0, 0, 2, 0, 0, 0, 6 },
                { 0, 6, 0, 0, 0, 0, 2, 8, 0 },
                { 0, 0, 0, 4, 1, 9, 0, 0, 5 },
                { 0, 0, 0, 0, 8, 0, 0, 7, 9 }
        };
    }

    /**
     * A diabolical grid, that deduction alone does not solve. The grid this name first stood for
     * is not in the repository: one of the same level takes its place.
     */
    protected int[][] getMephamDiabolicalModel() {
        return new int[][] {
                { 8, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 3, 6, 0, 0, 0, 0, 0 },
                { 0, 7, 0, 0, 9, 0, 2, 0, 0 },
                { 0, 5, 0, 0, 0, 7, 0, 0, 0 },
                { 0, 0, 0, 0, 4, 5, 7, 0, 0 },
                { 0, 0, 0, 1, 0, 0, 0, 3, 0 },
                { 0, 0, 1, 0, 0, 0, 0, 6, 8 },
                { 0, 0, 8, 5, 0, 0, 0, 1, 0 },
                { 0, 9, 0, 0, 0, 0, 4, 0, 0 }
        };
    }

    /**
     * Prints the name, then the grid row by row, '.' for an empty cell.
     */
    protected void dump(String name, int[][] model) {
        StringBuilder sb = new StringBuilder(name).append('\n');
        for (int[] row : model) {
            for (int value : row) {
                sb.append(value == 0 ? '.' : (char) ('0' + value)).append(' ');
            }
            sb.append('\n');
        }
        System.out.println(sb);
    }
}
