/*
 * Walks both strings with separate indices, comparing whole digit runs by value and other
 * characters one at a time. It then falls back to the remaining length and finally to plain string
 * order.
 */
package com.gsl.gwt.shared.util;

import java.util.Comparator;

/**
 * Compares runs of digits by their numeric value, so "Space-2" comes before "Space-10". Strings
 * that differ only in leading zeros are told apart by plain string order, so only equal strings
 * compare as 0.
 */
public class NaturalOrderComparator implements Comparator<String> {
    @Override
    public int compare(String a, String b) {
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            char ca = a.charAt(i);
            char cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                int endA = digitsEnd(a, i);
                int endB = digitsEnd(b, j);
                // The lookahead leaves the last digit, so "007" becomes "7" and "000" becomes "0".
                String numberA = a.substring(i, endA).replaceFirst("^0+(?=.)", "");
                String numberB = b.substring(j, endB).replaceFirst("^0+(?=.)", "");
                // Without leading zeros a longer run is a larger number, and runs of equal length
                // compare correctly as text, so no parsing or overflow is involved: "2" against
                // "10" compares lengths 1 and 2.
                int result = numberA.length() != numberB.length()
                        ? Integer.compare(numberA.length(), numberB.length()) : numberA.compareTo(numberB);
                if (result != 0) {
                    return result;
                }
                i = endA;
                j = endB;
            } else {
                if (ca != cb) {
                    return Character.compare(ca, cb);
                }
                i++;
                j++;
            }
        }
        // Example: "a01" and "a1" match as numbers and leave nothing over, so compareTo puts "a01"
        // first because '0' < '1'.
        int result = Integer.compare(a.length() - i, b.length() - j);
        return result != 0 ? result : a.compareTo(b);
    }

    private static int digitsEnd(String s, int start) {
        int end = start;
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end;
    }
}
