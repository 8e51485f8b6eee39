/*
 * Callback that notifyListeners calls for each live registered listener.
 */
package com.zendeno.core.series;

public interface DataListener {
    void onDataChanged(DataChangeEvent e);
}
