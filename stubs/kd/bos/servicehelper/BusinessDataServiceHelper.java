// Stand-in for the host platform's business data service (kd.bos); in-memory, for running this plug-in outside its host.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataStore;

/**
 * Loads whole objects (copies) from the store; the select list is not needed for that.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return DataStore.load(entityName, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return DataStore.load(entityName, filters, orderBy, top);
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        return DataStore.load(pkArray, type.getName());
    }

    /**
     * The object with the id, or null.
     */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] found = DataStore.load(new Object[]{pk}, entityName);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    /**
     * The first object the filters match, or null.
     */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        DynamicObject[] found = DataStore.load(entityName, filters, null, 1);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return DataStore.newDynamicObject(entityName);
    }
}
