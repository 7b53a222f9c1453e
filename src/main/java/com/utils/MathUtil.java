package com.utils;

import java.math.BigDecimal;

/**
 * Money and point sums without binary rounding errors: each value is taken as its decimal text,
 * so 0.1 + 0.2 gives 0.3.
 */
public class MathUtil {

    private MathUtil() {
    }

    public static double add(double a, double b) {
        return new BigDecimal(Double.toString(a)).add(new BigDecimal(Double.toString(b))).doubleValue();
    }

    public static double subtract(double a, double b) {
        return new BigDecimal(Double.toString(a)).subtract(new BigDecimal(Double.toString(b))).doubleValue();
    }

    public static double multiply(double a, double b) {
        return new BigDecimal(Double.toString(a)).multiply(new BigDecimal(Double.toString(b))).doubleValue();
    }
}
