/*
 * Picks one of two colors from the system property zendeno.highContrastMode, which is read again
 * on every call.
 */
package com.zendeno.core.util;

import java.awt.Color;

public class ContrastColors {
	public static Color chooseColor(Color normalColor, Color highContrastColor) {
		return ContrastColors.isHighContrastMode() ? highContrastColor : normalColor;
	}

	public static boolean isHighContrastMode() {
		// Boolean.getBoolean is true only when the property equals "true", ignoring case; unset or
		// any other value selects the normal color.
		return Boolean.getBoolean("zendeno.highContrastMode");
	}
}
