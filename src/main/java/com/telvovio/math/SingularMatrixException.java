package com.telvovio.math;

import com.telvovio.IMSLException;

/**
 * Thrown when a matrix is singular.
 */
public class SingularMatrixException extends IMSLException {

    static final long serialVersionUID = 1L;

    /** Constructs the exception with the message of the key SingularMatrixException. */
    public SingularMatrixException() {
        super("com.telvovio.math", "SingularMatrixException", null);
    }
}
