/*
 * Stand-in for the host platform's IDataModel: the data of an open form.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    void setValue(String key, Object value);

    Object getValue(String key);

    DynamicObjectCollection getEntryEntity(String key);

    void beginInit();

    void endInit();

    void setDataChanged(boolean dataChanged);

    boolean getDataChanged();
}
