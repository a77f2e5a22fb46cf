/*
 * Pairs each risk type code "1" to "3" with the form id its definition uses; both values are fixed
 * per constant and read through getters.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 风险类型：风险定义 risktype 的取值及其表单
 */
public enum RiskTypeEnum {
    /**
     * 数值类
     */
    NUMBER("1", "tctrc_risk_number"),
    /**
     * 校验类
     */
    VERIFY("2", "tctrc_risk_verify"),
    /**
     * 抽样类
     */
    SAMPLING("3", "tctrc_risk_sampling");

    private String key;
    private String formid;

    RiskTypeEnum(String key, String formid) {
        this.key = key;
        this.formid = formid;
    }

    public String getKey() {
        return key;
    }

    public String getFormid() {
        return formid;
    }
}
