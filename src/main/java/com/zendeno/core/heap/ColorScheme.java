/*
 * Declares getColor for colored types and shares a palette of color constants with every
 * implementer, such as ThreadStatus.
 */
package com.zendeno.core.heap;

import com.zendeno.core.util.ContrastColors;

import java.awt.Color;

/**
 * Provides a display color and a set of predefined colors.
 * 
 */
public interface ColorScheme {

    final Color WHITE = new Color(255, 255, 255);
    /**
     * Each color except WHITE is picked by ContrastColors.chooseColor from two candidates, and
     * each is evaluated once when the interface initializes.
     */
    final static Color GREY = ContrastColors.chooseColor(new Color(128, 128, 128), new Color(0, 0, 0));
    final static Color GREEN = ContrastColors.chooseColor(new Color(0, 196, 0), new Color(255, 255, 0));
    final static Color RED = ContrastColors.chooseColor(new Color(255, 0, 0), new Color(255, 0, 0));
    final static Color ORANGE = ContrastColors.chooseColor(new Color(255, 196, 0), new Color(0, 0, 255));
    final static Color CYAN = ContrastColors.chooseColor(new Color(128, 255, 255), new Color(204, 255, 255));

    Color getColor();

}
