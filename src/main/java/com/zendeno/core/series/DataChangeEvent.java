/*
 * Event whose source is the series that reports the change.
 */
package com.zendeno.core.series;

import java.util.EventObject;

public class DataChangeEvent extends EventObject {

    public DataChangeEvent(Object source) {
        super(source);
    }
}
