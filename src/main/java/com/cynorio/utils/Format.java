package com.cynorio.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Number formatting for display and for fields that are parsed back with Double.parseDouble:
 * Locale.US, no grouping, at most two decimals, no trailing zeros.
 */
public class Format {

    public static String formatDouble(double value) {
        // Half-even rounding to two places, e.g. 3.14159 gives 3.14 and 10.0 gives 10.
        return new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US)).format(value);
    }

    public static String formatDouble(double value, String unit) {
        // E.g. (10.01, "km") gives "10.01 km", with one space.
        return formatDouble(value) + " " + unit;
    }
}
