// Stand-in for the host platform's network-control lock request (kd.bos); for running this plug-in outside its host.
package kd.bos.mutex.impl;

/**
 * A request to lock one record for one operation. The requesting form, strict flag and call source
 * don't change how the lock behaves here.
 */
public class MutexLockInfo {

    private final String dataObjId;

    private final String groupId;

    private final String entityKey;

    private final String operationKey;

    public MutexLockInfo(String dataObjId, String formId, String groupId, String entityKey, String operationKey,
                         Boolean isStrict, String callSource) {
        this.dataObjId = dataObjId;
        this.groupId = groupId;
        this.entityKey = entityKey;
        this.operationKey = operationKey;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
