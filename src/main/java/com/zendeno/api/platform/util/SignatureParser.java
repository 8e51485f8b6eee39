package com.zendeno.api.platform.util;

/**
 * Helper class that converts machine-readable signatures to human-readable types.
 */
public abstract class SignatureParser {

    /**
     * Utility class
     */
    private SignatureParser() {
    }

    /**
     * Converts a signature to its human-readable representation, using a space inside the square brackets of each array dimension.
     *
     * @param signature
     *            the signature.
     * @return the human-readable type representation.
     */
    public static String getVerbose(String signature) {
        return getVerbose(signature, true);
    }

    /**
     * Converts a signature to its human-readable representation, optionally using a space inside the square brackets of each array dimension.
     *
     * @param signature
     *            the signature.
     * @param spaces
     *            <tt>true</tt> lets a space be used inside array brackets.
     * @return the human-readable type representation.
     */
    public static String getVerbose(String signature, boolean spaces) {
        StringBuffer buffer = new StringBuffer();
        appendVerbose(signature, buffer, spaces);
        return buffer.toString();
    }

    /**
     * Converts a signature to its human-readable argument list. The argument list is encoded in parenthesis, for example "(boolean, long[ ])".
     *
     * @param signature
     *            the signature.
     * @return the human-readable type representation.
     */
    public static String getVerboseArguments(String signature) {
        StringBuffer buffer = new StringBuffer();
        buffer.append('(');
        appendVerbose(signature, buffer, true);
        buffer.append(')');
        return buffer.toString();
    }

    /**
     * Appends the human-readable form of a signature to a string buffer. This method has the same semantics as {@link #getVerbose(String, boolean)}, with
     * the exception that the result is appended to <tt>buffer</tt>.
     *
     * @param signature
     *            the signature.
     * @param buffer
     *            the buffer to which the human-readable form of <tt>signature</tt> is appended.
     * @param spaces
     *            <tt>true</tt> lets a space be used inside array brackets.
     */
    private static void appendVerbose(String signature, StringBuffer buffer, boolean spaces) {
        boolean insideObject = false;
        char[] chars = signature.toCharArray();
        int count = 0;
        int dimensions = 0;
        // Example: "(Z[J)V" gives "boolean, long[ ]", and "[Ljava/lang/String;" gives
        // "java.lang.String[ ]". Characters outside the switch, such as '(' and 'V', are skipped.
        outer: for (int i = 0, n = chars.length; i < n; i++) {
            char c = chars[i];
            // Parsing stops at ')' or a space. For a method signature such as "(I)V" only the
            // arguments are rendered, giving "int".
            if (isEndOfSignature(c)) {
                break outer;
            }
            if (insideObject) {
                if (c == ';') {
                    insideObject = false;
                }
                else {
                    // Inside a class name, '/' package separators become '.' and every other
                    // character is copied unchanged.
                    buffer.append((c == '/') ? '.' : c);
                    continue outer;
                }
            }
            else {
                String type;
                switch (c) {
                case 'B':
                    type = "byte";
                    break;
                case 'Z':
                    type = "boolean";
                    break;
                case 'C':
                    type = "char";
                    break;
                case 'I':
                    type = "int";
                    break;
                case 'J':
                    type = "long";
                    break;
                case 'F':
                    type = "float";
                    break;
                case 'D':
                    type = "double";
                    break;
                case 'S':
                    type = "short";
                    break;
                case 'L':
                    insideObject = true;
                    // The empty type still counts as an entry, so the comma goes before the class
                    // name whose characters follow.
                    type = "";
                    break;
                case '[':
                    dimensions++;
                    continue outer;
                default:
                    continue outer;
                }
                // count is the number of types emitted so far. Every type except the first is
                // preceded by ", ".
                if (count++ > 0) {
                    buffer.append(", ");
                }
                buffer.append(type);
            }
            // Pending array brackets are written after the element type. For a primitive this
            // happens at once. For an object it waits for the closing ';', because the 'L' itself
            // must not flush them.
            if (c != 'L') {
                for (int dim = 0; dim < dimensions; dim++) {
                    if (spaces) {
                        buffer.append("[ ]");
                    }
                    else {
                        buffer.append("[]");
                    }
                }
                dimensions = 0;
            }
        }
    }

    private static boolean isEndOfSignature(char c) {
        // A space ends parsing too, so any text after the signature is ignored.
        return c == ')' || c == ' ';
    }

}
