/*
 * Hands out chart colors by index from two fixed palettes, with less saturated variants once an
 * index wraps, plus a darkening helper.
 */
package com.zendeno.core.series;

import java.awt.Color;

public class ColorPalette {

    private static final Color DEFAULT_PALETTE[] = {
    		new Color(0x00, 0xff, 0x00), new Color(0x00, 0x00, 0xff), new Color(0xff, 0x00, 0x00), new Color(0xff, 0x00, 0xff), new Color(0x00, 0xff, 0xff), new Color(0xaa, 0xaa, 0xaa)
    };

    private static final Color ALT_PALETTE[] = {
    		new Color(0x00, 0xc4, 0x00), new Color(0x00, 0x00, 0xe1), new Color(0xc4, 0x00, 0xc4), new Color(0x00, 0xc4, 0xc4), new Color(0x82, 0x82, 0x82)
    };

    //----------------------------

    public static Color darken(Color color) {
        // Keeps hue and saturation and scales brightness to 70%.
        float hsb[] = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
        return Color.getHSBColor(hsb[0], hsb[1], hsb[2] * 0.7f);
    }

    public static Color getColor(int i) {
        return pickColor(i, DEFAULT_PALETTE);
    }

    public static Color getAltColor(int counter) {
		return pickColor(counter, ALT_PALETTE);
	}

    /**
     * Every full wrap multiplies saturation by 0.85 once more; counter 7 in the six-color default
     * palette picks entry 1 and applies one pass. A negative counter gives a negative index.
     */
    private static Color pickColor(int counter, Color[] palette) {
		int diff = counter / palette.length;
		Color color = palette[counter % palette.length];
		while (diff-- > 0) {
			float hsb[] = new float[3];
			hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), hsb);
			hsb[0] = (hsb[0] + 20) % 360;
			hsb[1] *= 0.85f;
			color = new Color(Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]));
		}
		return color;
	}
}
