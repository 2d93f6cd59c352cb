package com.dalnevan.mrules.demos.sudoku.java;

/**
 * Plain Java backtracking solver of a 9x9 grid (0 for an empty cell), filled in place.
 */
public class Solver {
    private final int[][] model;

    /** Digits used per row, column and 3x3 square, one bit per digit. */
    private final int[] rows = new int[9];
    private final int[] cols = new int[9];
    private final int[] squares = new int[9];

    public Solver(int[][] model) {
        this.model = model;
    }

    /**
     * Fills the empty cells of the grid.
     *
     * @return false when the givens conflict or leave no solution, the grid then keeps its givens
     *         only.
     */
    public boolean solve() {
        for (int i = 0; i < 9; i++) {
            rows[i] = 0;
            cols[i] = 0;
            squares[i] = 0;
        }
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                if (model[i][j] != 0) {
                    int bit = 1 << model[i][j];
                    int sq = (i / 3) * 3 + j / 3;
                    if ((rows[i] & bit) != 0 || (cols[j] & bit) != 0 || (squares[sq] & bit) != 0) {
                        return false;
                    }
                    rows[i] |= bit;
                    cols[j] |= bit;
                    squares[sq] |= bit;
                }
            }
        }
        return solve(0);
    }

    private boolean solve(int cell) {
        if (cell == 81) {
            return true;
        }
        int i = cell / 9, j = cell % 9;
        if (model[i][j] != 0) {
            return solve(cell + 1);
        }
        int sq = (i / 3) * 3 + j / 3;
        int used = rows[i] | cols[j] | squares[sq];
        for (int value = 1; value <= 9; value++) {
            int bit = 1 << value;
            if ((used & bit) == 0) {
                model[i][j] = value;
                rows[i] |= bit;
                cols[j] |= bit;
                squares[sq] |= bit;
                if (solve(cell + 1)) {
                    return true;
                }
                rows[i] &= ~bit;
                cols[j] &= ~bit;
                squares[sq] &= ~bit;
            }
        }
        model[i][j] = 0;
        return false;
    }
}
