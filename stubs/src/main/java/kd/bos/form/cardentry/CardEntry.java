/*
 * Stand-in for the host platform's CardEntry: an entry shown as cards; keeps which child controls
 * of which row are shown.
 */
package kd.bos.form.cardentry;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    private final Map<String, Boolean> childVisible = new HashMap<>();

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            childVisible.put(row + "." + key, visible);
        }
    }

    /**
     * 某行子控件的可见性，未设置过为null（按设计显示）
     */
    public Boolean isChildVisible(int row, String key) {
        return childVisible.get(row + "." + key);
    }
}
