package com.telvovio.math;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MatrixTest {

    @Test
    void argumentCheckThrowsTheMessageOfItsBundle() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> Matrix.checkSquareMatrix(new double[][] {{1, 2, 3}, {4, 5, 6}}));
        assertEquals("The matrix is not square.", e.getMessage());
    }
}
