/*
 * Looks up an app id among the enum's constants. No constants are declared, so values() is empty
 * and getEnumInstanceByAppid always returns null.
 */
package kd.taxc.tctrc.common.enums;

import java.util.Arrays;

/**
 * 自行校验许可的应用。本模块（tctrc）不在其中，其组织须经许可服务逐一校验。
 */
public enum LicenseTaxEnum {
    ;

    private String appId;

    LicenseTaxEnum(String appId) {
        this.appId = appId;
    }

    /**
     * Returns null when no constant has the app id.
     */
    public static LicenseTaxEnum getEnumInstanceByAppid(String appId) {
        return Arrays.stream(values()).filter(p -> p.appId.equals(appId)).findFirst().orElse(null);
    }
}
