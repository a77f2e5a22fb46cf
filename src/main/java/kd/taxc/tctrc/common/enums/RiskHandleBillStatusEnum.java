/*
 * Holds the single bill status with its stored code "A", which getCode returns.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 风险运行结果的单据状态
 */
public enum RiskHandleBillStatusEnum {
    /**
     * 暂存
     */
    TEMP("A");

    private String code;

    RiskHandleBillStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
