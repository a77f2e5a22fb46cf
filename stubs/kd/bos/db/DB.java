// Stand-in for the host platform's database access (kd.bos); in-memory, for running this plug-in outside its host.
package kd.bos.db;

import kd.bos.orm.store.DataStore;

/**
 * Ids from the store's one counter.
 */
public class DB {

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.nextId();
        }
        return ids;
    }
}
