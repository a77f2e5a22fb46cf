/*
 * Wraps the platform's per-organization license check and inverts its answer, so both methods
 * report whether an organization lacks the app's license.
 */
package kd.taxc.tctrc.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 组织许可校验，结果为 true 表示该组织没有应用的许可
 */
public class LicenseCheckServiceHelper {

    /**
     * @param orgId  组织id
     * @param entity 业务实体，许可按组织和应用校验，不区分实体
     * @param appId  应用id
     * @return true 表示没有许可
     */
    public static boolean check(String orgId, String entity, String appId) {
        // orgId must be numeric text; otherwise Long.valueOf throws NumberFormatException.
        return !LicenseServiceHelper.checkOrgLicense(Long.valueOf(orgId), appId);
    }

    /**
     * @return 组织id -> true 表示没有许可；每个组织都有一项
     */
    public static Map<Long, Boolean> checkBatch(List<Long> orgIds, String appId) {
        Map<Long, Boolean> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            // Makes one license call per organization. A repeated id is checked again and
            // overwrites its own entry.
            result.put(orgId, !LicenseServiceHelper.checkOrgLicense(orgId, appId));
        }
        return result;
    }
}
