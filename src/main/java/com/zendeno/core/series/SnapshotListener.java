/*
 * Callbacks a Snapshot makes before writing its body and after loading, committing or sealing.
 */
package com.zendeno.core.series;

public interface SnapshotListener {
    void onSaving(Snapshot snapshot);

    void onLoaded(Snapshot snapshot);
}
