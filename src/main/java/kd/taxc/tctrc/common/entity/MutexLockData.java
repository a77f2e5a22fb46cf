/*
 * Immutable description of one network-control lock. It names the data object and entity that are
 * locked, the operation that takes the lock, and the operation keys that only check the lock or
 * release it. Fields are set once in the constructor and have no setters.
 */
package kd.taxc.tctrc.common.entity;

import java.util.Set;

/**
 * 网控锁描述：数据、实体、加锁操作，以及检查锁和释放锁的操作集合
 */
public class MutexLockData {

    /**
     * Id of the locked record, kept as text.
     */
    private String dataObjectId;
    private String entityKey;
    /**
     * 加锁的操作标识
     */
    private String editKey;
    /**
     * 只检查锁的操作标识
     */
    private Set<String> checkMutexLockOperateKey;
    /**
     * 释放锁的操作标识
     */
    private Set<String> releaseMutexLockOperateKey;

    public MutexLockData(String dataObjectId, String entityKey, String editKey,
                         Set<String> checkMutexLockOperateKey, Set<String> releaseMutexLockOperateKey) {
        this.dataObjectId = dataObjectId;
        this.entityKey = entityKey;
        this.editKey = editKey;
        // The sets are stored by reference, so later changes the caller makes to them show through
        // here.
        this.checkMutexLockOperateKey = checkMutexLockOperateKey;
        this.releaseMutexLockOperateKey = releaseMutexLockOperateKey;
    }

    public String getDataObjectId() {
        return dataObjectId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getEditKey() {
        return editKey;
    }

    public Set<String> getCheckMutexLockOperateKey() {
        return checkMutexLockOperateKey;
    }

    public Set<String> getReleaseMutexLockOperateKey() {
        return releaseMutexLockOperateKey;
    }
}
