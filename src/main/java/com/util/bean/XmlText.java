/*
 * Escapes character content by serialising it as a JDOM Text node through an XMLOutputter held in
 * a static field, which is why escapeText is synchronized.
 */
package com.util.bean;

import org.jdom2.Text;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class XmlText {

	private static XMLOutputter outputter = null;
	private static boolean initialized = false;

	private static void initOutputter() {
		if (!initialized) {
			Format format = Format.getPrettyFormat();
			format.setTextMode(Format.TextMode.TRIM_FULL_WHITE);
			outputter = new XMLOutputter(format);
		}
	}

	private XmlText() { }

	/**
	 * Escapes text for use as XML character content.
	 */
	public static synchronized String escapeText(String text) {
		initOutputter();
		// With TRIM_FULL_WHITE, text made only of whitespace comes out as an empty string.
		return outputter.outputString(new Text(text));
	}
}
