/*
 * Names four orderings for heap item lists, each shown through toString as its display label.
 */
package com.zendeno.core.heap;

public enum SortOrder {
    
    UNSORTED("Unsorted"),
    SHALLOW_SIZE("Sorted by shallow size"),
    RETAINED_SIZE("Sorted by retained size"),
    ALLOCATION_TIME("Sorted by allocation time");
    
    private String label;

    private SortOrder(String label) {
        this.label = label;
    }
    
    @Override
    public String toString() {
        return label;
    }

}
