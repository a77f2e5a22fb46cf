/*
 * Immutable triple of risk id, run organization id and period text, set once in the constructor
 * and read only through getters, so no field can change after creation.
 */
package kd.taxc.tctrc.common.entity.calculate;

/**
 * 风险运行结果分组键：风险、运行组织、期间文本
 */
public class RiskRunResultGroupKeyDo {

    private Long riskId;
    private Long runOrgId;
    private String dateString;

    public RiskRunResultGroupKeyDo(Long riskId, Long runOrgId, String dateString) {
        this.riskId = riskId;
        this.runOrgId = runOrgId;
        this.dateString = dateString;
    }

    public Long getRiskId() {
        return riskId;
    }

    public Long getRunOrgId() {
        return runOrgId;
    }

    public String getDateString() {
        return dateString;
    }
}
