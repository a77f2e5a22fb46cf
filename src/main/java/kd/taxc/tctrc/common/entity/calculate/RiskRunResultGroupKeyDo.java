package kd.taxc.tctrc.common.entity.calculate;

import java.util.Objects;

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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RiskRunResultGroupKeyDo that = (RiskRunResultGroupKeyDo) o;
        return Objects.equals(riskId, that.riskId) && Objects.equals(runOrgId, that.runOrgId)
                && Objects.equals(dateString, that.dateString);
    }

    @Override
    public int hashCode() {
        return Objects.hash(riskId, runOrgId, dateString);
    }
}
