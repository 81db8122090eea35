/*
 * Represents a complex number as two BigDecimal parts, a kind tag and an invalid flag, and
 * implements arithmetic and elementary functions over them. Addition, subtraction and
 * multiplication are exact in BigDecimal, and division rounds to 15 places. Modulus, angle,
 * powers, logarithms and the trig and hyperbolic functions are computed in double. The inverse
 * functions are composed from log, pow and the arithmetic methods through their logarithmic
 * identities, so they share that double precision. Several failing cases, such as a zero divisor,
 * the log of zero or an overflowing power, return a zero flagged invalid.
 */
package com.soldelin.physicalc;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Complex number stored as BigDecimal parts; most functions are computed in double precision.
 */
public final class Complex {
    private BigDecimal real;
    private BigDecimal imaginary;

    // 1 = real, 2 = purely imaginary, 3 = general complex
    private int kind;
    /**
     * Set only through the four-argument constructor, to mark a result whose zero parts carry no
     * value.
     */
    private boolean invalid;

    public Complex(BigDecimal real, BigDecimal im, int kind, boolean invalid) {
        this.real = real;
        this.imaginary = im;
        this.kind = kind;
        this.invalid = invalid;
    }

    public Complex(BigDecimal real, BigDecimal im, int kind) {
        this(real, im, kind, false);
    }

    /**
     * Infers the kind: a zero imaginary part gives 1, otherwise a zero real part gives 2,
     * otherwise 3; for example (0, 2) gets kind 2.
     */
    public Complex(BigDecimal real, BigDecimal im) {
        this(real, im, im.compareTo(BigDecimal.ZERO) == 0 ? 1
                : real.compareTo(BigDecimal.ZERO) == 0 ? 2 : 3);
    }

    /**
     * A zero imaginary part with a nonzero scale, such as 0.000 from rounding, is replaced by
     * plain ZERO, and a value whose norm is zero becomes kind 1.
     */
    private void normalize() {
        if (imaginary.unscaledValue().compareTo(BigInteger.ZERO) == 0) {
            imaginary = BigDecimal.ZERO;
        }
        if (normSquared().compareTo(BigDecimal.ZERO) == 0) {
            kind = 1;
        }
    }

    /**
     * Uses acosh z = log(z + sqrt(z+1)·sqrt(z−1)), with both square roots taken through pow with
     * exponent 0.5.
     */
    public final Complex acosh() {
        Complex res;
        Complex one = new Complex(BigDecimal.ONE, BigDecimal.ZERO, 1);
        Complex sums = addOrSubtract(one, false).pow(new Complex(new BigDecimal(0.5), BigDecimal.ZERO, 1));
        Complex difs = addOrSubtract(one, true).pow(new Complex(new BigDecimal(0.5), BigDecimal.ZERO, 1));
        Complex product = addOrSubtract(sums.multiply(difs), false);
        res = product.log();

        return res;
    }

    /**
     * Computes log_b z = (ln|z| + i·arg z)/ln b, with arg taken from atan2; for example base 10
     * and z = −100 give 2 + 1.364i. A zero modulus returns an invalid zero.
     */
    public final Complex logBase(double base) {
        double coefficient = (1.0 / Math.log(base));
        double mod = abs().doubleValue();
        if (mod == 0.0) {
            return new Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1, true);
        }

        double arg = angle().doubleValue();

        Complex answer = new Complex(new BigDecimal(Math.log(mod) * coefficient), new BigDecimal(coefficient * arg));
        answer.normalize();
        return answer;
    }

    /**
     * Multiplies by the conjugate: ((ac+bd) + (bc−ad)i)/(c²+d²), with each part rounded half-up to
     * 15 places; for example 1 ÷ (1+i) gives 0.5 − 0.5i.
     */
    public final Complex divide(Complex s) {
        if (s.normSquared().compareTo(BigDecimal.ZERO) == 0) {
            return new Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1, true);
        }

        BigDecimal realResult = real.multiply(s.real).add(imaginary.multiply(s.imaginary)).divide(s.normSquared(), 15, BigDecimal.ROUND_HALF_UP);
        BigDecimal imResult = imaginary.multiply(s.real).subtract(real.multiply(s.imaginary)).divide(s.normSquared(), 15, BigDecimal.ROUND_HALF_UP);

        Complex answer = new Complex(realResult, imResult);
        answer.normalize();
        return answer;
    }

    /**
     * Negating both parts of s turns subtraction into the same exact addition.
     */
    public final Complex addOrSubtract(Complex s, boolean subtract) {
        BigDecimal otherReal = s.real;
        BigDecimal otherIm = s.imaginary;
        if (subtract) {
            otherReal = otherReal.negate();
            otherIm = otherIm.negate();
        }
        BigDecimal realResult = real.add(otherReal);
        BigDecimal imResult = imaginary.add(otherIm);

        Complex answer = new Complex(realResult, imResult);
        answer.normalize();
        return answer;
    }

    public final Complex acos(boolean degrees) {
        Complex answer;

        // In degree mode, any nonzero imaginary part returns an invalid zero.
        if (degrees && (imaginary.doubleValue()) != 0.0) {
            return new Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1, true);
        }
        // Real values in [−1, 1] go straight to Math.acos; all other values use acos z = π/2 −
        // asin z.
        if (kind == 1 && Math.abs(real.doubleValue()) <= 1.0) {
            answer = new Complex(new BigDecimal(Math.acos(real.doubleValue())), BigDecimal.ZERO, 1);
        }
        else {
            Complex j_pi_2 = new Complex(new BigDecimal(Math.PI / 2.0), BigDecimal.ZERO, 1);
            Complex seg2 = asin(degrees);
            answer = j_pi_2.addOrSubtract(seg2, true);
        }
        // The result is converted to degrees only when it is real, so a complex result stays in
        // radians.
        if (degrees && answer.imaginary.doubleValue() == 0.0) {
            answer = answer.multiply(new Complex(new BigDecimal(180.0 / Math.PI), BigDecimal.ZERO, 1));
        }
        return answer;
    }

    public final void setReal(BigDecimal real) {
        this.real = real;
    }

    /**
     * Uses asinh z = log(z + sqrt(z²+1)), with both the square and the root taken through pow.
     */
    public final Complex asinh() {
        Complex res;
        res = pow(new Complex(new BigDecimal(2.0), BigDecimal.ZERO, 1));
        res = res.addOrSubtract(new Complex(BigDecimal.ONE, BigDecimal.ZERO, 1), false);
        Complex summand = res.pow(new Complex(new BigDecimal(0.5), BigDecimal.ZERO, 1));
        res = addOrSubtract(summand, false);

        return res.log();
    }

    public final Complex asin(boolean degrees) {
        Complex answer;

        if (degrees && (imaginary.doubleValue()) != 0.0) {
            return new Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1, true);
        }
        // Only real inputs in [−1, 1] use Math.asin; a value such as 2 falls through to the
        // complex formula.
        if (kind == 1 && Math.abs(real.doubleValue()) <= 1.0) {
            answer = new Complex(new BigDecimal(Math.asin(real.doubleValue())), BigDecimal.ZERO, 1);
        } else {
            Complex negI = new Complex(BigDecimal.ZERO, new BigDecimal(-1), 2);
            Complex i = new Complex(BigDecimal.ZERO, BigDecimal.ONE, 2);
            Complex first = i.multiply(this);
            Complex secondInverse = new Complex(BigDecimal.ONE, BigDecimal.ZERO, 1).addOrSubtract(pow(new Complex(new BigDecimal(2), BigDecimal.ZERO, 1)), true);
            // Computes asin z = −i·log(iz + sqrt(1 − z²)); for z = 2 the root is sqrt(−3) =
            // 1.732i, the log argument is 3.732i, and the result is about 1.5708 − 1.317i.
            answer = negI.multiply(first.addOrSubtract(secondInverse.pow(new Complex(new BigDecimal(0.5), BigDecimal.ZERO, 1)), false).log());
        }
        if (degrees && answer.imaginary.doubleValue() == 0.0) {
            answer = answer.multiply(new Complex(new BigDecimal(180.0 / Math.PI), BigDecimal.ZERO, 1));
        }
        return answer;
    }

    /**
     * Uses (a+bi)(c+di) = (ac−bd) + (ad+bc)i, exact in BigDecimal.
     */
    public final Complex multiply(Complex s) {
        BigDecimal realResult = real.multiply(s.real).subtract(imaginary.multiply(s.imaginary));
        BigDecimal imResult = real.multiply(s.imaginary).add(imaginary.multiply(s.real));

        Complex answer = new Complex(realResult, imResult);
        answer.normalize();
        return answer;
    }

    public final Complex atanh() {
        Complex one = new Complex(BigDecimal.ONE, BigDecimal.ZERO, 1);
        // Uses atanh z = ½·(log(1+z) − log(1−z)).
        return new Complex(new BigDecimal(0.5), BigDecimal.ZERO, 1).multiply(one.addOrSubtract(this, false).log().addOrSubtract(one.addOrSubtract(this, true).log(), true));
    }

    public final Complex atan(boolean degrees) {
        Complex answer;

        if (degrees && (imaginary.doubleValue()) != 0.0) {
            return new Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1, true);
        }

        Complex realize = new Complex(BigDecimal.ZERO, BigDecimal.ONE, 2).multiply(this);
        Complex one = new Complex(BigDecimal.ONE, BigDecimal.ZERO, 1);
        // A real input of any size has a real arctangent, so Math.atan needs no range check.
        if (kind == 1) {
            answer = new Complex(new BigDecimal(Math.atan(real.doubleValue())), BigDecimal.ZERO, 1);
        }
        else {
            // The complex branch uses atan z = (i/2)·(log(1 − iz) − log(1 + iz)), where iz is the
            // value computed above.
            answer = new Complex(BigDecimal.ZERO, new BigDecimal(.5), 2);
            answer = answer.multiply(one.addOrSubtract(realize, true).log().addOrSubtract(one.addOrSubtract(realize, false).log(), true));
        }

        if (degrees && answer.imaginary.doubleValue() == 0.0) {
            answer = answer.multiply(new Complex(new BigDecimal(180.0 / Math.PI), BigDecimal.ZERO, 1));
        }
        return answer;
    }

    /**
     * Works in polar form: with r = |z|, θ = arg z and s = a+bi, the result has modulus
     * r^a·e^(−bθ) and angle aθ + b·ln r; for example (−1)^0.5 has r = 1 and θ = π, giving modulus
     * 1 and angle π/2.
     */
    public final Complex pow(Complex s) {
        double modulus = abs().doubleValue();
        double argument = angle().doubleValue();

        // 0 raised to a power with zero real part (0⁰, or 0 to a purely imaginary power) returns
        // an invalid zero, as does a negative real part (0⁻¹).
        if (modulus == 0.0 && s.real.doubleValue() <= 0.0) {
            return new Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1, true);
        }
        // Reaching here means s has a positive real part, so 0^s is zero and keeps this value's
        // kind.
        if (modulus == 0.0 && s.abs().doubleValue() != 0.0) {
            return new Complex(BigDecimal.ZERO, BigDecimal.ZERO, kind);
        }

        double c = Math.pow(modulus, s.real.doubleValue()) * Math.exp(-s.imaginary.doubleValue() * argument);
        double arg = s.real.doubleValue() * argument + s.imaginary.doubleValue() * Math.log(modulus);
        // A result beyond double range, such as 10⁴⁰⁰, returns an invalid zero.
        if (!Double.isFinite(c)) {
            return new Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1, true);
        }

        // The kind comes from the double cosine and sine of the angle: a zero cosine gives 2, a
        // zero sine gives 1, anything else gives 3.
        Complex answer = new Complex(new BigDecimal(c * DisplayUtilsKt.cosOf(false, arg)), new BigDecimal(c * DisplayUtilsKt.sineOf(false, arg)),
                DisplayUtilsKt.cosOf(false,arg) == 0.0 ? 2 : DisplayUtilsKt.sineOf(false,arg) == 0 ? 1 : 3);

        answer.normalize();
        return answer;
    }

    public final Complex cos(boolean degrees) {
        if (degrees && (imaginary.doubleValue()) != 0.0) {
            return new Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1, true);
        }

        // Uses cos(x+iy) = cos x·cosh y − i·sin x·sinh y; in degree mode y is zero, so only the
        // real part's cosine needs the degrees flag.
        double resultRe = DisplayUtilsKt.cosOf(degrees, real.doubleValue()) * Math.cosh(imaginary.doubleValue());
        double resultIm = -DisplayUtilsKt.sineOf(false, real.doubleValue()) * Math.sinh(imaginary.doubleValue());

        Complex answer = new Complex(new BigDecimal(resultRe), new BigDecimal(resultIm));
        answer.normalize();
        return answer;
    }

    public final Complex argument() {
        // Returns arg z in radians, within the range of atan2, as a real value of kind 1.
        return new Complex(angle(), BigDecimal.ZERO, 1);
    }

    public final Complex conjugate() {
        // Negates this object's imaginary part in place and returns the same object, so any caller
        // holding it sees the change.
        imaginary = imaginary.negate();
        return this;
    }

    public final Complex sin(boolean degrees) {
        if (degrees && (imaginary.doubleValue()) != 0.0) {
            return new Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1, true);
        }

        // Uses sin(x+iy) = sin x·cosh y + i·cos x·sinh y.
        double resultRe = DisplayUtilsKt.sineOf(degrees, real.doubleValue()) * Math.cosh(imaginary.doubleValue());
        double resultIm = DisplayUtilsKt.cosOf(false, real.doubleValue()) * Math.sinh(imaginary.doubleValue());

        Complex answer = new Complex(new BigDecimal(resultRe), new BigDecimal(resultIm));
        answer.normalize();
        return answer;
    }

    public final Complex cosh() {
        // Uses cosh(x+iy) = cosh x·cos y + i·sinh x·sin y.
        return finiteOrInvalid(Math.cosh(real.doubleValue()) * DisplayUtilsKt.cosOf(false, imaginary.doubleValue()), Math.sinh(real.doubleValue()) * DisplayUtilsKt.sineOf(false, imaginary.doubleValue()));
    }

    // Parts beyond double range, such as sinh 1000, return an invalid zero.
    private static Complex finiteOrInvalid(double re, double im) {
        if (!Double.isFinite(re) || !Double.isFinite(im)) {
            return new Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1, true);
        }
        Complex answer = new Complex(new BigDecimal(re), new BigDecimal(im));
        answer.normalize();
        return answer;
    }

    public final Complex tan(boolean degrees) {
        if (degrees && (imaginary.doubleValue()) != 0.0) {
            return new Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1, true);
        }

        // tan(x+iy) = (sin 2x + i·sinh 2y) / (cos 2x + cosh 2y). A zero or non-finite denominator
        // (tan 90°) returns an invalid zero.
        double absolute = DisplayUtilsKt.cosOf(degrees, (2 * real.doubleValue())) + Math.cosh(2 * imaginary.doubleValue());
        if (absolute == 0.0 || !Double.isFinite(absolute)) {
            return new Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1, true);
        }
        // Both parts are divided by the shared real denominator computed above.
        BigDecimal denomRe = new BigDecimal(DisplayUtilsKt.sineOf(degrees, (2 * real.doubleValue())) / absolute);
        BigDecimal denomIm = new BigDecimal(Math.sinh(2 * imaginary.doubleValue()) / absolute);

        Complex answer = new Complex(denomRe, denomIm);
        answer.normalize();
        return answer;
    }

    /**
     * Computes the exact a² + b² in BigDecimal; it serves for zero tests and as the divisor in
     * divide.
     */
    private final BigDecimal normSquared() {
        return real.pow(2).add(imaginary.pow(2));
    }

    public final BigDecimal getImaginary() {
        return imaginary;
    }

    public final BigDecimal getReal() {
        return real;
    }

    public final Complex imaginaryPart() {
        // Returns the imaginary part as a new real value of kind 1.
        return new Complex(imaginary, BigDecimal.ZERO, 1);
    }

    public final boolean isInvalid() {
        return invalid;
    }

    public final boolean isValid() {
        // Besides the flag, rejects any part whose double conversion is infinite, such as a
        // BigDecimal beyond double range.
        if (invalid || (!java.lang.Double.isFinite(real.doubleValue())) || (java.lang.Double.isNaN(real.doubleValue())) || (!java.lang.Double.isFinite(imaginary.doubleValue())) || (java.lang.Double.isNaN(imaginary.doubleValue()))) {
            return false;
        }
        return true;
    }

    public final Complex log() {
        return logBase(Math.E);
    }

    public final BigDecimal abs() {
        // Computed in double, with hypot, so a norm squared beyond double range does not overflow.
        return new BigDecimal(Math.hypot(real.doubleValue(), imaginary.doubleValue()));
    }

    /**
     * atan2 takes the imaginary part first; for example −1 gives π and −i gives −π/2.
     */
    public final BigDecimal angle() {
        return new BigDecimal(Math.atan2(imaginary.doubleValue(), real.doubleValue()));
    }

    public final Complex realPart() {
        return new Complex(real, BigDecimal.ZERO, 1);
    }

    public final Complex sinh() {
        // Uses sinh(x+iy) = sinh x·cos y + i·cosh x·sin y.
        return finiteOrInvalid(Math.sinh(real.doubleValue()) * DisplayUtilsKt.cosOf(false, imaginary.doubleValue()), Math.cosh(real.doubleValue()) * DisplayUtilsKt.sineOf(false, imaginary.doubleValue()));
    }

    public final Complex tanh() {
        // Uses tanh(x+iy) = (sinh 2x + i·sin 2y)/(cosh 2x + cos 2y); a zero denominator makes the
        // quotients non-finite, and finiteOrInvalid turns them into an invalid zero.
        double absolute = Math.cosh(2 * real.doubleValue()) + DisplayUtilsKt.cosOf(false, (2 * imaginary.doubleValue()));
        return finiteOrInvalid(Math.sinh(2 * real.doubleValue()) / absolute, DisplayUtilsKt.sineOf(false, (2 * imaginary.doubleValue())) / absolute);
    }
}
