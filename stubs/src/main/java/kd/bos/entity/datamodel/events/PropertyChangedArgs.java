/*
 * Stand-in for the host platform's PropertyChangedArgs.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * Holds only the property; the platform's event also gives the old and new values through
     * getChangeSet.
     */
    private final transient IDataEntityProperty property;

    public PropertyChangedArgs(Object source, IDataEntityProperty property) {
        super(source);
        this.property = property;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }
}
