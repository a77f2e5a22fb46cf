/*
 * Reports which organisations lack a licence for the tctrc application by passing the org id list
 * and the fixed app id to LicenseCheckServiceHelper.checkBatch; checking is always switched on.
 */
package kd.taxc.tctrc.business.license;

import java.util.List;
import java.util.Map;

import kd.taxc.tctrc.common.helper.LicenseCheckServiceHelper;

/**
 * 风险指引（tctrc）的许可校验
 */
public class TctrcLicenseCheckBusiness {

    private static final String APP_ID = "tctrc";

    /**
     * 许可校验始终生效
     */
    public static boolean isCheckLicense() {
        return true;
    }

    /**
     * @return 组织id -> true 表示没有许可
     */
    public static Map<Long, Boolean> orgLicenseBatchCheck(List<Long> orgIds) {
        return LicenseCheckServiceHelper.checkBatch(orgIds, APP_ID);
    }
}
