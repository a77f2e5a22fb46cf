/*
 * Codes for what triggered a run. RiskService picks SCHEDULER_CALCULATION_RUN or
 * MANUAL_CALCULATION from its isSchedule flag and passes the choice to the calculation.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 风险处理记录的触发类型
 */
public enum HandleEntityTypeEnum {
    /**
     * 定时计算运行
     */
    SCHEDULER_CALCULATION_RUN("0"),
    /**
     * 手工计算运行
     */
    MANUAL_CALCULATION("1"),
    /**
     * 申报模型触发运行
     */
    DECLARATION_MODEL_CALCULATION("2");

    private String code;

    HandleEntityTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
