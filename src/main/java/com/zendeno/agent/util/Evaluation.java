package com.zendeno.agent.util;

import java.lang.reflect.Array;
import java.util.regex.Pattern;

/**
 * Compares values from a heap snapshot with the value of a filter. Match type codes: 2 contains,
 * 3 starts with, 4 ends with, 5 equals, 6 matches a regular expression.
 */
public class Evaluation {

    private static final int CONTAINS = 2;
    private static final int STARTS_WITH = 3;
    private static final int ENDS_WITH = 4;
    private static final int EQUALS = 5;
    private static final int REGEXP = 6;

    /**
     * A null value never matches.
     */
    public static boolean compareString(String value, String filter, int matchType, boolean caseSensitive) {
        if (value == null || filter == null) {
            return false;
        }
        if (matchType == REGEXP) {
            // Uses matches, so the whole value must fit the pattern, not just a part. The pattern
            // is compiled on every call. An invalid pattern throws PatternSyntaxException.
            // UNICODE_CASE makes case folding cover non-ASCII letters as well.
            return Pattern.compile(filter, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(value).matches();
        }
        if (!caseSensitive) {
            // Lowercasing uses the default locale.
            value = value.toLowerCase();
            filter = filter.toLowerCase();
        }
        switch (matchType) {
            case CONTAINS:
                return value.contains(filter);
            case STARTS_WITH:
                return value.startsWith(filter);
            case ENDS_WITH:
                return value.endsWith(filter);
            case EQUALS:
                return value.equals(filter);
            default:
                // Any other code never matches.
                return false;
        }
    }

    /**
     * Compares the elements of an array (primitive or not) with a sequence of boxed values:
     * contains finds the sequence anywhere, the others at the start, at the end or as the whole
     * array.
     */
    public static boolean comparePrimitiveArray(Object array, Object[] filter, int matchType) {
        if (array == null || filter == null || !array.getClass().isArray()) {
            return false;
        }
        int length = Array.getLength(array);
        switch (matchType) {
            case CONTAINS:
                // With length 5 and a filter of 2, the starts tried are 0 to 3. An empty filter
                // matches at start 0. So contains, starts with and ends with are true for any
                // array, and equals only for an empty one.
                for (int start = 0; start + filter.length <= length; start++) {
                    if (matchesAt(array, filter, start)) {
                        return true;
                    }
                }
                return false;
            case STARTS_WITH:
                return filter.length <= length && matchesAt(array, filter, 0);
            case ENDS_WITH:
                return filter.length <= length && matchesAt(array, filter, length - filter.length);
            case EQUALS:
                return filter.length == length && matchesAt(array, filter, 0);
            default:
                return false;
        }
    }

    private static boolean matchesAt(Object array, Object[] filter, int start) {
        for (int i = 0; i < filter.length; i++) {
            Object element = Array.get(array, start + i);
            // Primitive elements come back boxed, so an int array matches only Integer filter
            // values. Integer 1 does not equal Long 1.
            if (element == null ? filter[i] != null : !element.equals(filter[i])) {
                return false;
            }
        }
        return true;
    }
}
