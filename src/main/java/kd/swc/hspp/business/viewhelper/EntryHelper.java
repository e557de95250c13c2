/*
 * Edits entry rows of a form model: removes the chosen rows or all rows, appends rows built from
 * field maps, and shows or hides child controls on one card entry row.
 */
package kd.swc.hspp.business.viewhelper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;

/**
 * 分录帮助类
 */
public final class EntryHelper {

    private EntryHelper() {
    }

    /**
     * 删除分录行
     *
     * @param rows 行号，为null时删除所有行
     */
    public static void deleteEntry(IDataModel model, String entryKey, int[] rows) {
        DynamicObjectCollection entry = model.getEntryEntity(entryKey);
        if (rows == null) {
            entry.clear();
            return;
        }
        // Cloned so that sorting does not reorder the caller's array.
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        // Removing from the highest index down keeps the lower indexes valid. For rows {3, 1}, row
        // 3 goes first, then row 1; removing row 1 first would shift the old row 3 to index 2.
        for (int index = sorted.length - 1; index >= 0; index--) {
            entry.remove(sorted[index]);
        }
    }

    /**
     * 按字段值批量新增分录行
     */
    public static void batchCreateNewEntryRow(IFormView view, String entryKey, List<Map<String, Object>> fieldMapList) {
        DynamicObjectCollection entry = view.getModel().getEntryEntity(entryKey);
        for (Map<String, Object> fieldMap : fieldMapList) {
            // Each row is a new object of the type named by entryKey, and each map key is set as a
            // field name with its value.
            DynamicObject row = new DynamicObject(entryKey);
            fieldMap.forEach(row::set);
            // Rows are appended after the existing ones, in list order.
            entry.add(row);
        }
    }

    /**
     * 设置卡片分录某行子控件的显隐
     */
    public static void setCardEntryChildVisible(CardEntry entry, boolean visible, int row, String... keys) {
        entry.setChildVisible(visible, row, keys);
    }
}
