/*
 * Stand-in for the host platform's data model. A base data field (from the form file) takes an id
 * and holds the referenced row; a multi base data field holds rows with fbasedataid and
 * fbasedataid_id. setValue outside beginInit/endInit raises propertyChanged and marks the data
 * changed.
 */
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class DataModel implements IDataModel {

    private final String entityName;

    private final DynamicObject dataEntity;

    private final Map<String, String> baseData;

    private final Map<String, String> multiBaseData;

    private final Consumer<String> changeListener;

    private int initDepth;

    private boolean dataChanged;

    public DataModel(String entityName, Map<String, String> baseData, Map<String, String> multiBaseData,
            Consumer<String> changeListener) {
        this.entityName = entityName;
        this.dataEntity = new DynamicObject(entityName);
        this.baseData = baseData;
        this.multiBaseData = multiBaseData;
        this.changeListener = changeListener;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * includeEntry is ignored here and the same object comes back either way; on the platform the
     * flag decides whether entry rows are loaded with the data.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return new MainEntityType(entityName);
    }

    @Override
    public void setValue(String key, Object value) {
        dataEntity.set(key, convert(key, value));
        if (initDepth == 0) {
            dataChanged = true;
            changeListener.accept(key);
        }
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String key) {
        return dataEntity.getDynamicObjectCollection(key);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    private Object convert(String key, Object value) {
        if (baseData.containsKey(key)) {
            return reference(baseData.get(key), value);
        }
        if (multiBaseData.containsKey(key) && value != null) {
            Collection<?> ids = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object id : ids) {
                DynamicObject ref = reference(multiBaseData.get(key), id);
                if (ref != null) {
                    DynamicObject row = new DynamicObject(key);
                    row.set("fbasedataid", ref);
                    row.set("fbasedataid_id", ref.get("id"));
                    rows.add(row);
                }
            }
            return rows;
        }
        return value;
    }

    private static DynamicObject reference(String entity, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (value.toString().isEmpty() || "0".equals(value.toString())) {
            return null;
        }
        return new SWCDataServiceHelper(entity).queryOne(value);
    }
}
