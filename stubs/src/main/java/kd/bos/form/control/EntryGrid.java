/*
 * Stand-in for the host platform's EntryGrid: shows the rows of the entry of the same key; a row
 * click reaches its listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {

    private final List<RowClickEventListener> listeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        listeners.add(listener);
    }

    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }

    /**
     * 用户点击某行
     */
    public void clickRow(int row) {
        listeners.forEach(listener -> listener.entryRowClick(new RowClickEvent(this, row)));
    }
}
