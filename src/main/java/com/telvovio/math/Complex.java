package com.telvovio.math;

import com.telvovio.Messages;

/**
 * An immutable complex number and its arithmetic.
 */
public final class Complex implements java.io.Serializable, Comparable<Complex> {

    private static final long serialVersionUID = 1L;
    private static final int check = Messages.check(1);

    private final double re;
    private final double im;

    /** Constructs 0. */
    public Complex() {
        this(0.0, 0.0);
    }

    /** Constructs the real number re. */
    public Complex(double re) {
        this(re, 0.0);
    }

    /** Constructs re + im*i. */
    public Complex(double re, double im) {
        this.re = re;
        this.im = im;
    }

    /** Constructs a copy of z. */
    public Complex(Complex z) {
        this(z.re, z.im);
    }

    /** Returns the real part. */
    public double real() {
        return re;
    }

    /** Returns the imaginary part. */
    public double imag() {
        return im;
    }

    /** Returns the real part of z. */
    public static double real(Complex z) {
        return z.re;
    }

    /** Returns the imaginary part of z. */
    public static double imag(Complex z) {
        return z.im;
    }

    /** Returns the modulus of z, without overflow in the intermediate squares. */
    public static double abs(Complex z) {
        return Math.hypot(z.re, z.im);
    }

    /** Returns a + b. */
    public static Complex add(Complex a, Complex b) {
        return new Complex(a.re + b.re, a.im + b.im);
    }

    /** Returns a - b. */
    public static Complex subtract(Complex a, Complex b) {
        return new Complex(a.re - b.re, a.im - b.im);
    }

    /** Returns a * b. */
    public static Complex multiply(Complex a, Complex b) {
        return new Complex(a.re * b.re - a.im * b.im, a.re * b.im + a.im * b.re);
    }

    /** Returns a * x. */
    public static Complex multiply(Complex a, double x) {
        return new Complex(a.re * x, a.im * x);
    }

    /** Returns x * a. */
    public static Complex multiply(double x, Complex a) {
        return multiply(a, x);
    }

    /** Returns a / b, scaled (Smith's method) to avoid overflow. */
    public static Complex divide(Complex a, Complex b) {
        if (Math.abs(b.re) >= Math.abs(b.im)) {
            double r = b.im / b.re;
            double d = b.re + r * b.im;
            return new Complex((a.re + a.im * r) / d, (a.im - a.re * r) / d);
        }
        double r = b.re / b.im;
        double d = b.im + r * b.re;
        return new Complex((a.re * r + a.im) / d, (a.im * r - a.re) / d);
    }

    /** Returns a / x. */
    public static Complex divide(Complex a, double x) {
        return new Complex(a.re / x, a.im / x);
    }

    /** Returns the complex conjugate of z. */
    public static Complex conjugate(Complex z) {
        return new Complex(z.re, -z.im);
    }

    /** Returns -z. */
    public static Complex negate(Complex z) {
        return new Complex(-z.re, -z.im);
    }

    /** Returns the principal square root of z (real part &gt;= 0). */
    public static Complex sqrt(Complex z) {
        double t = Math.sqrt(0.5 * (abs(z) + Math.abs(z.re)));
        if (t == 0.0) {
            return new Complex();
        }
        if (z.re >= 0.0) {
            return new Complex(t, z.im / (2.0 * t));
        }
        return new Complex(Math.abs(z.im) / (2.0 * t), Math.copySign(t, z.im));
    }

    /**
     * Compares by real part, then by imaginary part; 0 when both parts are equal.
     */
    @Override
    public int compareTo(Complex z) {
        if (re != z.re) {
            return re < z.re ? -1 : 1;
        }
        return im == z.im ? 0 : (im < z.im ? -1 : 1);
    }

    /** Returns true if obj is a Complex with the same real and imaginary parts. */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Complex && ((Complex) obj).re == re && ((Complex) obj).im == im;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(re + 0.0) * 31 + Double.hashCode(im + 0.0);
    }

    /** Returns the number as text, such as "1.0+2.0i". */
    @Override
    public String toString() {
        return re + (im < 0.0 ? "-" : "+") + Math.abs(im) + "i";
    }
}
