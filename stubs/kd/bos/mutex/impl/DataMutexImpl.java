// Stand-in for the host platform's network-control lock reader (kd.bos); lock rows in the store, for running this plug-in outside its host.
package kd.bos.mutex.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the network-control locks, kept as bos_mutex rows (objectid, groupid, entitykey,
 * operationkey, user).
 */
public class DataMutexImpl {

    /**
     * The lock on the record, or null when it has none: userid (the holder), objectid, groupid,
     * entitykey, operationkey, all as text.
     */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_mutex", "objectid,groupid,entitykey,operationkey,user",
                new QFilter[]{new QFilter("objectid", "=", dataObjId), new QFilter("groupid", "=", groupId),
                        new QFilter("entitykey", "=", entityKey)});
        if (row == null) {
            return null;
        }
        Map<String, String> lockInfo = new HashMap<>(8);
        lockInfo.put("userid", String.valueOf(row.getLong("user")));
        lockInfo.put("objectid", row.getString("objectid"));
        lockInfo.put("groupid", row.getString("groupid"));
        lockInfo.put("entitykey", row.getString("entitykey"));
        lockInfo.put("operationkey", row.getString("operationkey"));
        return lockInfo;
    }
}
