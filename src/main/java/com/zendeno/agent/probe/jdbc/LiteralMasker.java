/*
 * Rewrites a SQL string so that literal values become '?', in one left-to-right pass in
 * maskLiterals that tracks whether it is inside single- or double-quoted text, whether the
 * previous character escapes the current one, and whether a number may start at the current
 * position. Quoted text is cut out at its quotes, while numeric literals are measured by
 * scanNumber, which uses skipDigits, skipHexDigits and isDelimiter and returns the index just past
 * the number or -1. Text is copied in chunks into a builder created only on the first replacement,
 * so input with nothing to mask is returned as the same instance.
 */
package com.zendeno.agent.probe.jdbc;

/**
 * Create a version of a SQL string where all literal values have been replaced by '?'.
 */
public class LiteralMasker {
    /**
     * Single-quoted strings are always masked, double-quoted ones only when maskQuotedStrings is
     * true; for example "a = 'x' AND b=12" becomes "a = ? AND b=?".
     */
    public static String maskLiterals(String str, boolean maskQuotedStrings) {
        StringBuilder sb = null;
        int l = str.length();
        boolean inSingleQuotedString = false;
        boolean inDoubleQuotedString = false;
        boolean previousCharIsEscape = false;
        // Set true only after a separator or operator outside quotes, and a number is scanned only
        // where it is true; it starts true so a number at the very start of the string is masked
        // too.
        boolean previousCharIsNonWhitespace = true;

        // Start of the text not yet copied into sb; each replacement moves it past the masked
        // literal.
        int include = 0;
        for (int i=0; i<l; i++) {
            char c = str.charAt(i);
            // Both flags describe the current character for the next iteration and default to
            // false, so any character not handled below clears them.
            boolean nextCharIsEscape = false;
            boolean nextCharIsNonWhitespace = false;

            switch (c) {
                case ' ':
                case ',':
                case '=':
                case '(':
                case ')':
                case ';':
                case '*':
                case '/':
                case '%':
                case '|':
                case '<':
                case '>':
                case '&':
                case ':':
                case '?':
                case '\n':
                    // Separators inside quotes do not enable number scanning, so digits within
                    // string literals are left to the quote handling.
                    if (!inDoubleQuotedString && !inSingleQuotedString && !previousCharIsEscape) nextCharIsNonWhitespace = true;
                    break;

                case '"':
                    if (!inSingleQuotedString) {
                        if (!inDoubleQuotedString) {
                            if (maskQuotedStrings) {
                                if (sb == null) sb = new StringBuilder();
                                // Copies text up to the opening quote and emits one '?' for the
                                // whole quoted value; include then skips the quote itself.
                                sb.append(str, include, i);
                                sb.append('?');
                                include = i+1;
                            }

                            inDoubleQuotedString = true;
                        } else if (!previousCharIsEscape) {
                            // A doubled quote is an escaped quote: the second one is seen with
                            // previousCharIsEscape set and does not close the string.
                            if (i < l-1 && str.charAt(i+1) == '"') {
                                nextCharIsEscape = true;
                            } else {
                                inDoubleQuotedString = false;
                                // The closing quote is dropped as well, since include moves past
                                // it; when double quotes are not masked the quoted text stays in
                                // the copy.
                                if (maskQuotedStrings)
                                    include = i+1;
                            }
                        }
                    }
                    break;

                // Handled like double quotes, except that single-quoted text is masked whatever
                // maskQuotedStrings says.
                case '\'':
                    if (!inDoubleQuotedString) {
                        if (!inSingleQuotedString) {
                            if (sb == null) sb = new StringBuilder();
                            sb.append(str, include, i);
                            sb.append('?');
                            include = i+1;
                            inSingleQuotedString = true;
                        } else if (!previousCharIsEscape) {
                            if (i < l-1 && str.charAt(i+1) == '\'') {
                                nextCharIsEscape = true;
                            } else {
                                inSingleQuotedString = false;
                                include = i+1;
                            }
                        }
                    }
                    break;

                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                case '.':
                case '-':
                case '+':
                    int newIndex = -1;
                    // Digits not preceded by a separator, as in an identifier such as t1, are
                    // never scanned and stay as they are.
                    if (previousCharIsNonWhitespace) newIndex = scanNumber(str, c, i, l);
                    if (newIndex > 0) {
                        if (sb == null) sb = new StringBuilder();
                        sb.append(str, include, i);
                        sb.append('?');
                        // skip the number
                        include = i = newIndex;
                        // Setting i to the end and then decrementing it makes the loop increment
                        // land exactly on the first character after the number.
                        i--;
                    }

                    // A sign or point that did not start a number acts as an operator, so a number
                    // right after it is still masked, e.g. a-1 becomes a-?.
                    if (newIndex <= 0 && (c == '+' || c == '-' || c == '.') && !inDoubleQuotedString && !inSingleQuotedString && !previousCharIsEscape) {
                        nextCharIsNonWhitespace = true;
                    }
                    break;

                case '\\':
                    // A backslash escapes only inside quotes, and escapes do not chain: the second
                    // of two backslashes sees previousCharIsEscape and escapes nothing.
                    if ((inDoubleQuotedString || inSingleQuotedString) && !previousCharIsEscape) nextCharIsEscape = true;
                    break;
            }

            previousCharIsNonWhitespace = nextCharIsNonWhitespace;
            previousCharIsEscape = nextCharIsEscape;
        }

        // include is positive only after a replacement, which also created sb; the tail is copied
        // unless the last literal ended the string.
        if (include > 0 && include < l) {
            sb.append(str, include, l);
        }

        return sb == null ? str : sb.toString();
    }

    /**
     * Returns the index just after a numeric literal that starts at i with first character c, or
     * -1 if the text is not a complete number followed by the end or a delimiter. For 1.5e-3 the
     * digits end at 1, the fraction at 3, e and - are skipped and the exponent digits reach 6,
     * which is returned.
     */
    private static int scanNumber(String str, char c, int i, int l) {
        // handle hexadecimal numbers
        if (c == '0' && i < l-1) {
            char next = str.charAt(i+1);
            if (next == 'x' || next == 'X') {
                i += 2;

                int end = skipHexDigits(str, i, l);
                // 0x with no hex digits after it is not a number.
                if (end == i) return -1;

                if (end == l || isDelimiter(str.charAt(end))) {
                    return end;
                } else {
                    return -1;
                }
            }
        }

        // One leading sign is allowed, but a sign alone at the end of the string is not a number.
        if (c == '+' || c == '-') {
            i++;
            if (i == l) return -1;
            c = str.charAt(i);
        }

        boolean noLeadingPoint = c != '.';
        if (!noLeadingPoint) i++;

        int end = skipDigits(str, i, l);
        // At least one digit is required, before any fraction or after a leading point, so a lone
        // '.' or '-' fails here.
        if (end == i) return -1;

        if (end == l) return end;
        c = str.charAt(end);

        // No fraction is read after a leading point, so .5.5 stops at the second point and then
        // fails the delimiter check.
        if (noLeadingPoint && c == '.') {
            end = skipDigits(str, end+1, l);
        }

        if (end == l) return end;
        c = str.charAt(end);

        // An exponent is only taken when a character follows the e, and then needs digits after an
        // optional sign; 1e- returns -1.
        if ((c == 'e' || c == 'E') && end < l-1) {
            end++;
            c = str.charAt(end);
            if (c == '+' || c == '-') {
                end++;
            }

            int end2 = skipDigits(str, end, l);
            if (end2 == end) return -1;
            if (end2 == l) return end2;

            end = end2;
            c = str.charAt(end);
        }

        if (c == 'f' || c == 'F' || c == 'd' || c == 'D') {
            end++;
            // skip suffixes
        }

        // Requiring a delimiter after the number keeps tokens such as 12abc from being partly
        // masked.
        if (end == l || isDelimiter(str.charAt(end))) {
            return end;
        } else {
            return -1;
        }
    }

    private static int skipDigits(String str, int i, int l) {
        for (; i<l; i++) {
            char c = str.charAt(i);
            if (c < '0' || c > '9') return i;
        }
        return i;
    }

    private static int skipHexDigits(String str, int i, int l) {
        for (; i<l; i++) {
            char c = str.charAt(i);
            if (!((c >= '0' && c <= '9') || isHexDigit(c)))
                return i;
        }
        return i;
    }

    private static boolean isHexDigit(char c) {
        return (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f');
    }

    /**
     * Unlike the separator set in maskLiterals, this set includes + and -, so 1+2 ends the first
     * number at the plus and becomes ?+?; a point is not a delimiter.
     */
    private static boolean isDelimiter(char c) {
        switch (c) {
            case ' ':
            case ',':
            case '=':
            case '(':
            case ')':
            case ';':
            case '+':
            case '-':
            case '*':
            case '/':
            case '%':
            case '|':
            case '<':
            case '>':
            case '&':
            case ':':
            case '?':
            case '\n':
                return true;

            default:
                return false;
        }
    }
}
