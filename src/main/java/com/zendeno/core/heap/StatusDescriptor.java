package com.zendeno.core.heap;

import java.awt.Color;

/**
 * Describes a status with a name, an ordering index and a display color.
 */
public interface StatusDescriptor {
    
    /**
     * Return a human-readable name of this status.
     */
    public String getName();
    
    /**
     * Return a sequential ordering index that may be used for sorting a list of {@link StatusDescriptor}s
     * according to the natural ordering of the descriptors.
     */
    public int getIndex();

    /**
     * Return the display color of this status.
     */
    public Color getColor2();
    
}
