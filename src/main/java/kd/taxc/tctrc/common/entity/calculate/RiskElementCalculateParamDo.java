/*
 * Bundles the inputs for calculating one element: its code, the organization, the period bounds
 * and the calculation period type. All five values are fixed by the constructor and exposed only
 * through getters, so an instance never changes after creation.
 */
package kd.taxc.tctrc.common.entity.calculate;

import java.util.Date;

/**
 * 风险关联要素的计算参数
 */
public class RiskElementCalculateParamDo {

    private String elementCode;
    private String orgId;
    private Date startDate;
    private Date endDate;
    /**
     * 风险计算周期，取值同 TimeDeviatedEnum 的类型
     */
    private String riskCalculatePeriod;

    /**
     * No argument is checked, so nulls pass straight into the fields.
     */
    public RiskElementCalculateParamDo(String elementCode, String orgId, Date startDate, Date endDate,
                                       String riskCalculatePeriod) {
        this.elementCode = elementCode;
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.riskCalculatePeriod = riskCalculatePeriod;
    }

    public String getElementCode() {
        return elementCode;
    }

    public String getOrgId() {
        return orgId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getRiskCalculatePeriod() {
        return riskCalculatePeriod;
    }
}
