/*
 * Two handling results, each with the text code "0" or "1" that getCode returns for storage.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 风险处理记录的处理结果
 */
public enum RiskHandleResultEnum {
    /**
     * 无
     */
    EMPTY("0"),
    /**
     * 重新计算
     */
    RECALCULATE("1");

    private String code;

    RiskHandleResultEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
