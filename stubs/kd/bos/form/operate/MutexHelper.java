// Stand-in for the host platform's network-control lock helper (kd.bos); lock rows in the store, for running this plug-in outside its host.
package kd.bos.form.operate;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Takes and releases network-control locks, kept as bos_mutex rows (objectid, groupid, entitykey,
 * operationkey, user → bos_user) for the current user.
 */
public class MutexHelper {

    private static final String ENTITY = "bos_mutex";

    /**
     * Locks the record for the current user. Fails, with a message, while another user holds a lock
     * on the same record (same object, group and entity); the current user's own lock is kept.
     */
    public static synchronized boolean require(IFormView view, MutexLockInfo lockInfo, StringBuilder message) {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "user,operationkey", new QFilter[]{
                new QFilter("objectid", "=", lockInfo.getDataObjId()), new QFilter("groupid", "=", lockInfo.getGroupId()),
                new QFilter("entitykey", "=", lockInfo.getEntityKey())});
        boolean held = false;
        for (DynamicObject row : rows) {
            if (row.getLong("user") != userId) {
                message.append("The record is locked by user ").append(row.getLong("user")).append('.');
                return false;
            }
            held = held || String.valueOf(lockInfo.getOperationKey()).equals(row.getString("operationkey"));
        }
        if (!held) {
            DynamicObject lock = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            lock.set("objectid", lockInfo.getDataObjId());
            lock.set("groupid", lockInfo.getGroupId());
            lock.set("entitykey", lockInfo.getEntityKey());
            lock.set("operationkey", lockInfo.getOperationKey());
            lock.set("user", userId);
            SaveServiceHelper.save(new DynamicObject[]{lock});
        }
        return true;
    }

    /**
     * Releases the current user's lock on the record for the operation; false when there is none.
     */
    public static synchronized boolean release(String entityKey, String operationKey, String dataObjId) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "id,user", new QFilter[]{
                new QFilter("objectid", "=", dataObjId), new QFilter("entitykey", "=", entityKey),
                new QFilter("operationkey", "=", operationKey)});
        if (row == null || row.getLong("user") != RequestContext.get().getCurrUserId()) {
            return false;
        }
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "=", row.getLong("id"))});
        return true;
    }
}
