package com.zendeno.agent.util;

/**
 * Matches names against filters in which '*' stands for any run of characters (also none), for
 * example "java.*" or "*Servlet".
 */
public class WildcardMatcher {

    public static boolean matches(String filter, String name) {
        return matches(filter, 0, name, 0);
    }

    private static boolean matches(String filter, int f, String name, int n) {
        while (f < filter.length()) {
            char c = filter.charAt(f);
            if (c == '*') {
                // collapse runs of '*', then try every rest of the name
                while (f < filter.length() && filter.charAt(f) == '*') {
                    f++;
                }
                if (f == filter.length()) {
                    return true;
                }
                // Each later start of the name is tried. "*Servlet" on "HttpServlet" succeeds once
                // i reaches the S.
                for (int i = n; i < name.length(); i++) {
                    if (matches(filter, f, name, i)) {
                        return true;
                    }
                }
                return false;
            }
            // Comparison is exact and case-sensitive. Only '*' is special, so '?' matches only
            // itself.
            if (n >= name.length() || name.charAt(n) != c) {
                return false;
            }
            f++;
            n++;
        }
        // The whole name must be used up, so "java" does not match "javax".
        return n == name.length();
    }
}
