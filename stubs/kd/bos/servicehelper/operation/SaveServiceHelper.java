// Stand-in for the host platform's save service (kd.bos); in-memory, for running this plug-in outside its host.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.DataStore;

/**
 * Writes objects to the store, inserting or replacing by id.
 */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        DataStore.save(dataEntities);
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        DataStore.save(dataEntities);
    }
}
