/*
 * Maps each time-deviation code "0", "1" or "2" to a constant through getEnumByFieldId, which
 * compares exact text.
 */
package kd.taxc.tctrc.common.enums;

import java.util.Arrays;

/**
 * 风险要素的时间偏差方式（要素 risktimedeviationtype 的取值）
 */
public enum RiskCalTimeEnum {
    /**
     * 不偏差
     */
    NONE("0"),
    /**
     * 同比：上年同期
     */
    TB("1"),
    /**
     * 环比：上一期间
     */
    HB("2");

    private String fieldId;

    RiskCalTimeEnum(String fieldId) {
        this.fieldId = fieldId;
    }

    /**
     * Returns null when no constant has the value, e.g. for an empty field.
     */
    public static RiskCalTimeEnum getEnumByFieldId(String fieldId) {
        // Exact match: a null argument, or padded text such as " 1", finds no constant.
        return Arrays.stream(values()).filter(p -> p.fieldId.equals(fieldId)).findFirst().orElse(null);
    }
}
