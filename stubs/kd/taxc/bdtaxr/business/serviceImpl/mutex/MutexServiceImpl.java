// Replacement of the tax base module's network-control locks (kd.taxc.bdtaxr), working over the stand-in store.
package kd.taxc.bdtaxr.business.serviceImpl.mutex;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Record locks as bos_mutex rows (objectid, groupid, entitykey, operationkey, user → bos_user).
 */
public class MutexServiceImpl {
    private static final String MUTEX_ENTITY = "bos_mutex";

    private Map<String, String> mutexLockInfo;

    /**
     * The first lock row the filter matches, with id, objectid, groupid, entitykey, operationkey,
     * user.id and user.name; null when none.
     */
    public static DynamicObject getMutexData(QFilter filter) {
        return QueryServiceHelper.queryOne(MUTEX_ENTITY, "id,objectid,groupid,entitykey,operationkey,user.id,user.name", new QFilter[]{filter});
    }

    /**
     * The lock to take: dataObjId, entityKey, operationKey, groupId.
     */
    public void setMutexLockInfo(Map<String, String> mutexLockInfo) {
        this.mutexLockInfo = mutexLockInfo;
    }

    /**
     * Takes the lock for the current user.
     *
     * @return false when another user holds the record (same object, group and entity); true otherwise,
     *         after writing a row for this operation unless the user already has one
     */
    public boolean setMutexLock() {
        long userId = RequestContext.get().getCurrUserId();
        String operationKey = mutexLockInfo.get("operationKey");
        QFilter[] filters = new QFilter[]{new QFilter("objectid", "=", mutexLockInfo.get("dataObjId")),
                new QFilter("groupid", "=", mutexLockInfo.get("groupId")),
                new QFilter("entitykey", "=", mutexLockInfo.get("entityKey"))};
        boolean held = false;
        for (DynamicObject row : QueryServiceHelper.query(MUTEX_ENTITY, "user,operationkey", filters)) {
            if (row.getLong("user") != userId) {
                return false;
            }
            held = held || operationKey.equals(row.getString("operationkey"));
        }
        if (!held) {
            DynamicObject lock = BusinessDataServiceHelper.newDynamicObject(MUTEX_ENTITY);
            lock.set("objectid", mutexLockInfo.get("dataObjId"));
            lock.set("groupid", mutexLockInfo.get("groupId"));
            lock.set("entitykey", mutexLockInfo.get("entityKey"));
            lock.set("operationkey", operationKey);
            lock.set("user", userId);
            SaveServiceHelper.save(new DynamicObject[]{lock});
        }
        return true;
    }

    /**
     * Removes the user's own lock rows of the record taken for the edit key; other users' locks stay.
     */
    public static void releaseMutexLock(String dataObjId, String editKey, long userId) {
        DeleteServiceHelper.delete(MUTEX_ENTITY, new QFilter[]{new QFilter("objectid", "=", dataObjId),
                new QFilter("operationkey", "=", editKey), new QFilter("user", "=", userId)});
    }
}
