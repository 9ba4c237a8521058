/*
 * Callbacks that pass the ids of the affected records, one for each kind of change.
 */
package cn.brivovia.gamemanager.system.listener;

import java.util.List;

/** Told when booked-gift reminder records are added, removed or updated. */
public interface RecordChangeListener {
    void onRecordsAdded(List<Integer> ids);

    void onRecordsRemoved(List<Integer> ids);

    void onRecordsUpdated(List<Integer> ids);
}
