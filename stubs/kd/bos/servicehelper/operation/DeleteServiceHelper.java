// Stand-in for the host platform's delete service (kd.bos); in-memory, for running this plug-in outside its host.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataStore;

/**
 * Removes from the store what the filters match.
 */
public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.delete(entityName, filters);
    }
}
