package com.util.bean;

public class Html {
	/**
	 * Returns an HTML string which contains breaks instead of newlines.
	 */
	public static String newlinesToBreaks(String input) {
		if (input.indexOf('\n') < 0)
			return input;
		StringBuilder result = new StringBuilder();
		// split drops trailing empty strings, so trailing newlines produce no trailing breaks.
		String[] newlines = input.split("\n");
		for (int i = 0; i < newlines.length; ++i) {
			if (i > 0)
				result.append("<br/>");
			result.append(newlines[i]);
		}
		return result.toString();
	}

	public static String escape(String plain) {
		return escape(plain, true, false);
	}

	public static String escape(String plain,
			boolean addBreaks, boolean escapeQuotes) {
		StringBuilder value = new StringBuilder(plain.length());
		escape(value, plain, addBreaks, escapeQuotes);
		return value.toString();
	}

	public static void escape(StringBuilder result, String plain) {
		escape(result,  plain, false, false);
	}

	/**
	 * When addBreaks is set, word breaks are inserted first, and the loop below passes each "<wbr
	 * />" through unescaped. Any literal "<wbr />" already in the input is passed through as well.
	 */
	public static void escape(StringBuilder result, String plain,
			boolean addBreaks, boolean escapeQuotes) {

		if (addBreaks)
			plain = insertWordBreaks(plain);

		int length = plain.length();
		for (int i = 0; i < length; ++i) {
			char ch = plain.charAt(i);
			switch (ch) {
			case '"':
				if (escapeQuotes)
					result.append("&quot;");
				else
					result.append(ch);
				break;
			case '<':
				if (((length - i) >= 7) &&
						plain.substring(i, i + 7).equals("<wbr />")) {
					result.append("<wbr />");
					// Skips the remaining 6 characters of the 7-character tag, and the loop
					// increment covers the last one.
					i += 6;
				}
				else {
					result.append("&lt;");
				}
				break;
			case '>':
				result.append("&gt;");
				break;
			case '&':
				result.append("&amp;");
				break;
			case '\n':
				result.append("<br/>");
				break;
			case '\u00b1':
				result.append("&#177;");
				break;
			case '\u00b5':
				result.append("&#181;");
				break;
			default:
				result.append(ch);
				break;
			}
		}
	}

	/**
	 * Returns a string with <wbr /> after word break characters. No <wbr />
	 * is inserted after the slash of a close tag such as "</div>".
	 * @param s The string to insert word breaks into.
	 * @return The string with word breaks inserted into it.
	 */
	public static String insertWordBreaks(String s) {
		int length = s.length();
		StringBuilder result = new StringBuilder(length);
		for (int i = 0; i < length; ++i) {
			switch (s.charAt(i)) {
			case '.':
			case '_':
			case '$':
			case '\\':
				result.append(s.charAt(i));
				result.append("<wbr />");
				break;
			case '/':
				/* Maintain forward slash in close tag e.g. "</div>". */
				result.append(s.charAt(i));
				// No break is inserted after the '/' of "</", so the close tag stays intact.
				if ((i <= 0) || (s.charAt(i - 1) != '<'))
					result.append("<wbr />");
				break;
			default:
				result.append(s.charAt(i));
				break;
			}
		}
		return result.toString();
	}
}
