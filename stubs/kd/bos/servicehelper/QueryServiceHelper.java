// Stand-in for the host platform's query service (kd.bos); in-memory, for running this plug-in outside its host.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataStore;

/**
 * Flat rows from the store, one property per select item.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return DataStore.query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return DataStore.query(entityName, selectFields, filters, orderBy);
    }

    /**
     * The first row, or null.
     */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = DataStore.query(entityName, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The ids of the matching objects; a negative top means all.
     */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        return DataStore.queryPrimaryKeys(entityName, filters, orderBy, top);
    }
}
