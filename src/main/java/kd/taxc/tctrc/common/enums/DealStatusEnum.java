/*
 * Three processing states, each paired with the text code "0", "1" or "2" that getCode returns for
 * storage.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 风险运行结果的处理状态
 */
public enum DealStatusEnum {
    /**
     * 待处理
     */
    TO_DO("0"),
    /**
     * 已处理
     */
    DONE("1"),
    /**
     * 处理中
     */
    CHANING("2");

    private String code;

    DealStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
