// Replacement of the tax base module's network-control locks (kd.taxc.bdtaxr), working over the stand-in store.
package kd.taxc.bdtaxr.business.serviceImpl.mutex;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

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
     * Takes the lock for the current user through the host's lock helper.
     *
     * @return false when another user holds the record (same object, group and entity); true otherwise,
     *         after writing a row for this operation unless the user already has one
     */
    public boolean setMutexLock() {
        MutexLockInfo lockInfo = new MutexLockInfo(mutexLockInfo.get("dataObjId"), mutexLockInfo.get("entityKey"),
                mutexLockInfo.get("groupId"), mutexLockInfo.get("entityKey"), mutexLockInfo.get("operationKey"), Boolean.TRUE, null);
        return MutexHelper.require(null, lockInfo, new StringBuilder());
    }

    /**
     * Removes the user's own lock rows of the record taken for the edit key; other users' locks stay.
     */
    public static void releaseMutexLock(String dataObjId, String editKey, long userId) {
        DeleteServiceHelper.delete(MUTEX_ENTITY, new QFilter[]{new QFilter("objectid", "=", dataObjId),
                new QFilter("operationkey", "=", editKey), new QFilter("user", "=", userId)});
    }
}
