/*
 * Five risk levels, each pairing a text code "1" to "5" with a localized name; getEnumByCode turns
 * a stored code back into its level. The codes run from highest risk downward, and "5" is set
 * apart for a failed calculation rather than a degree of risk. getName returns the bridge object,
 * not plain text.
 */
package kd.taxc.tctrc.common.enums;

import java.util.Arrays;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

/**
 * 风险等级，编码即 tctrc_risk_level 的 id
 */
public enum RiskResultLevelEnum {
    HIGH("1", new MultiLangEnumBridge("高风险", "RiskResultLevelEnum_0", "taxc-tctrc-common")),
    MIDDLE("2", new MultiLangEnumBridge("中风险", "RiskResultLevelEnum_1", "taxc-tctrc-common")),
    LOW("3", new MultiLangEnumBridge("低风险", "RiskResultLevelEnum_2", "taxc-tctrc-common")),
    NON_RISK("4", new MultiLangEnumBridge("无风险", "RiskResultLevelEnum_3", "taxc-tctrc-common")),
    CALCULATE_ERROR("5", new MultiLangEnumBridge("计算错误", "RiskResultLevelEnum_4", "taxc-tctrc-common"));

    private String code;
    private MultiLangEnumBridge name;

    RiskResultLevelEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    /**
     * Returns null when no level has the code.
     */
    public static RiskResultLevelEnum getEnumByCode(String code) {
        // Scans the five constants in order. A null code never equals any of them, so it also
        // yields null.
        return Arrays.stream(values()).filter(p -> p.getCode().equals(code)).findFirst().orElse(null);
    }
}
