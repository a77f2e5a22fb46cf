/*
 * Coordinates network mutex locks that keep two users from editing the same record at once, all
 * within the default_netctrl group. checkLock, requireLock and releaseLock each work on one lock
 * keyed by data id, group and entity name. requestMutexLock runs three steps in order: it looks
 * for a lock held by someone else, tries to take the lock, then consults the mutex table for the
 * holder. requestMutexLockNew instead decides by operation key whether to take a lock, only check
 * one, or release one. Both request methods return true only when another user blocks the record,
 * after showing that user's name in a tip.
 */
package kd.taxc.tctrc.business.network;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.impl.DataMutexImpl;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.business.serviceImpl.mutex.MutexServiceImpl;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.user.UserDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tctrc.common.entity.MutexLockData;

public class NetworkMutualExclusionBusiness {
    private static final Log logger = LogFactory.getLog(NetworkMutualExclusionBusiness.class);

    /**
     * Shared group id; a lock set under another group is not seen by the lookups here.
     */
    private static final String MUTEX_GROUP = "default_netctrl";

    private static final String CALL_SOURCE = "risk_result_handle_call";
    private static final String USER_ID = "userid";

    /**
     * 检查锁是否已被锁定
     *
     * @return 被锁定: true 未锁定: false
     */
    public static boolean checkLock(String dataId, String entityName, IFormView formView) {
        if (StringUtils.isEmpty(dataId)) {
            return false;
        }
        DataMutexImpl dataMutex = new DataMutexImpl();
        Map<String, String> lockInfo = dataMutex.getLockInfo(dataId, MUTEX_GROUP, entityName);
        // A lock held by the current user counts as not locked, so reopening one's own record is
        // not blocked; the stored user id is compared as a string.
        if (lockInfo != null && !lockInfo.get(USER_ID).equals(String.valueOf(RequestContext.get().getCurrUserId()))) {
            String message = "";
            // If the name lookup fails, the tip still shows, with an empty name.
            TaxResult<String> userNameResult = UserDataServiceHelper.queryUserNameByIds(Long.valueOf(lockInfo.get(USER_ID)));
            if (userNameResult != null && userNameResult.isSuccess()) {
                message = userNameResult.getData();
            }
            formView.showTipNotification(String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系系统管理员。", "NetworkMutualExclusionBusiness_0", "taxc-tctrc-business", new Object[0]), message));
            return true;
        }
        return false;
    }

    /**
     * 加锁
     *
     * @return 加锁成功：true；加锁失败：false
     */
    public static boolean requireLock(IFormView formView, String dataId, String entityName, String operationName) {
        if (StringUtils.isEmpty(dataId)) {
            return false;
        }
        // The lock is registered under the tctrc_handle_list form id and the CALL_SOURCE tag; any
        // messages MutexHelper writes to the StringBuilder are discarded.
        MutexLockInfo lockInfo = new MutexLockInfo(dataId, "tctrc_handle_list", MUTEX_GROUP, entityName, operationName, Boolean.TRUE, CALL_SOURCE);
        return MutexHelper.require(formView, lockInfo, new StringBuilder());
    }

    /**
     * 解锁
     *
     * @return 释放：true；未释放：false
     */
    public static boolean releaseLock(String dataId, String entityName) {
        if (StringUtils.isEmpty(dataId)) {
            return false;
        }
        DataMutexImpl dataMutex = new DataMutexImpl();
        Map<String, String> lockInfo = dataMutex.getLockInfo(dataId, MUTEX_GROUP, entityName);
        // Only the holder may release; a lock held by another user, or no lock at all, leaves
        // everything as is and returns false.
        if (lockInfo == null || !lockInfo.get(USER_ID).equals(String.valueOf(RequestContext.get().getCurrUserId()))) {
            return false;
        }
        // Release uses the operation key "handle" whatever operation name was passed to
        // requireLock.
        return MutexHelper.release(entityName, "handle", dataId);
    }

    /**
     * 加入网控锁
     *
     * @param view      页面视图
     * @param dataId    加锁数据Id
     * @param entityKey 实体编码
     * @param operKey   操作标识
     * @return 已被他人锁定：true；否则：false
     */
    public static boolean requestMutexLock(IFormView view, String dataId, String entityKey, String operKey) {
        // A blank id or "0" is treated as having nothing to lock, so the caller proceeds.
        if (StringUtil.isBlank(dataId) || "0".equals(dataId)) {
            return false;
        }
        if (StringUtils.isNotBlank(entityKey)) {
            try {
                // 设置网控锁
                if (NetworkMutualExclusionBusiness.checkLock(dataId, entityKey, view)) {
                    return true;
                }

                // Taking the lock succeeded, so the record is free for this user.
                boolean isSuccessLock = NetworkMutualExclusionBusiness.requireLock(view, dataId, entityKey, operKey);
                if (isSuccessLock){
                    return false;
                }

                // The lock was refused even though checkLock saw no foreign lock; the mutex table
                // row for this object tells who holds it, and a missing row or the current user as
                // holder lets the caller go on.
                QFilter qFilter = new QFilter("objectid", "=", dataId);
                DynamicObject mutexData = MutexServiceImpl.getMutexData(qFilter);
                if (mutexData == null || mutexData.get("user.id").equals(RequestContext.get().getCurrUserId())) {
                    return false;
                }
                String userName = mutexData.getString("user.name");
                view.showTipNotification(String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系系统管理员。",
                        "NetworkMutualExclusionBusiness_0", "taxc-tctrc-business", new Object[0]), userName));
                return true;

            } catch (Exception e) {
                // Any error is only logged and the method then returns false, so a failure while
                // locking never blocks the caller.
                logger.error(e.getMessage());
            }
        }
        return false;
    }


    public static boolean requestMutexLockNew(IFormView view, String dataId, String entityKey, String operKey){
        MutexLockData mutexLockData = getMutexLockData(dataId, entityKey, operKey);

        if (StringUtils.isEmpty(mutexLockData.getDataObjectId()) || mutexLockData.getDataObjectId().equals("0")) {
            return false;
        }

        // When the operation is the edit key the lock is taken; if that fails and the mutex table
        // names a holder the user is blocked, while a failure with no row falls through to false.
        if (mutexLockData.getEditKey().equals(operKey)) {

            Map<String, String> mutexLockInfo = new HashMap<>(4);
            mutexLockInfo.put("dataObjId", mutexLockData.getDataObjectId());
            mutexLockInfo.put("entityKey", mutexLockData.getEntityKey());
            mutexLockInfo.put("operationKey", operKey);
            mutexLockInfo.put("groupId", MUTEX_GROUP);

            MutexServiceImpl mutexService = new MutexServiceImpl();
            mutexService.setMutexLockInfo(mutexLockInfo);
            boolean isSuccessLock = mutexService.setMutexLock();
            if (!isSuccessLock) {
                QFilter qFilter = new QFilter("objectid", "=", mutexLockData.getDataObjectId());
                DynamicObject mutexData = MutexServiceImpl.getMutexData(qFilter);
                if (mutexData != null) {
                    String userName = mutexData.getString("user.name");
                    view.showTipNotification(String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系系统管理员。",
                            "NetworkMutualExclusionBusiness_0", "taxc-tctrc-business", new Object[0]), userName));
                    return true;
                }
            }

        } else if (mutexLockData.getCheckMutexLockOperateKey().contains(operKey)) {
            // Operations in the check set only test the lock: they are blocked when another user
            // holds it.
            QFilter qFilter = new QFilter("objectid", "=", mutexLockData.getDataObjectId());
            DynamicObject mutexData = MutexServiceImpl.getMutexData(qFilter);
            if (mutexData != null && !mutexData.get("user.id").equals(RequestContext.get().getCurrUserId())) {
                view.showTipNotification(String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系系统管理员。",
                        "NetworkMutualExclusionBusiness_0", "taxc-tctrc-business", new Object[0]), mutexData.get("user.name")));
                return true;
            }
        } else if (mutexLockData.getReleaseMutexLockOperateKey().contains(operKey)) {
            // Operations in the release set free the current user's lock on the edit key and never
            // block.
            MutexServiceImpl.releaseMutexLock(mutexLockData.getDataObjectId(), mutexLockData.getEditKey(),
                    RequestContext.get().getCurrUserId());
        }

        return false;
    }

    /**
     * Built fresh on each call from the arguments plus the fixed "handle" and "save" key sets, so
     * this class keeps no lock state.
     */
    private static MutexLockData getMutexLockData(String dataObjectId,String entityName,String operateKey){
        return new MutexLockData(
                dataObjectId,
                entityName,
                operateKey,
                Sets.newHashSet("handle"),
                Sets.newHashSet("save")
        );
    }
}
