// Replacement of the tax base module's permission checks (kd.taxc.bdtaxr), working over the stand-in store.
package kd.taxc.bdtaxr.common.helper.bos.perm;

import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Permission checks. Every user holds every permission on every org here.
 */
public class PermDataServiceHelper {

    /**
     * Whether the user holds the permission item on the app's entity in the org: always true.
     */
    public static TaxResult<Boolean> checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        return TaxResult.success(Boolean.TRUE);
    }
}
