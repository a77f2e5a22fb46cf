// Stand-in for the host platform's data object list (kd.bos); in-memory, for running this plug-in outside its host.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.store.DataStore;

/**
 * Rows of one type: an entry, a multi-select or a query result.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType rowType;

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    /**
     * Appends a new empty row with a fresh id and returns it.
     */
    public DynamicObject addNew() {
        DynamicObject row = DataStore.newDynamicObject(rowType.getName());
        add(row);
        return row;
    }
}
