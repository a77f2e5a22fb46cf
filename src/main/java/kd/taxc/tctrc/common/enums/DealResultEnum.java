/*
 * Maps the single result state to its stored code "0", which getCode returns.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 风险运行结果的处理结果
 */
public enum DealResultEnum {
    /**
     * 未处理
     */
    UNDEFINE("0");

    private String code;

    DealResultEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
