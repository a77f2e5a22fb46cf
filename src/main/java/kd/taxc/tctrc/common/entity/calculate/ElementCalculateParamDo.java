/*
 * Input of one element calculation: the element record, the organisation id as text, the original
 * and working periods, and the formula. Only formula and riskCalculatePeriod can change after
 * construction; subclasses such as ElementCalculateDo add the fetch and result state.
 */
package kd.taxc.tctrc.common.entity.calculate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 要素计算参数：要素、组织、期间
 */
public class ElementCalculateParamDo {

    private DynamicObject element;
    private String orgId;
    /**
     * 调用方传入的原始开始日期
     */
    private Date originalStartDate;
    /**
     * Working period, kept apart from originalStartDate so the caller's date is still available if
     * the two differ.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Replaceable through setFormula, unlike the other constructor fields.
     */
    private String formula;
    /**
     * 风险计算周期，取值同 TimeDeviatedEnum 的类型
     */
    private String riskCalculatePeriod;

    public ElementCalculateParamDo(DynamicObject element, String orgId, Date originalStartDate, Date startDate,
                                   Date endDate, String formula) {
        this.element = element;
        this.orgId = orgId;
        this.originalStartDate = originalStartDate;
        this.startDate = startDate;
        this.endDate = endDate;
        this.formula = formula;
    }

    public DynamicObject getElement() {
        return element;
    }

    public String getOrgId() {
        return orgId;
    }

    public Date getOriginalStartDate() {
        return originalStartDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getRiskCalculatePeriod() {
        return riskCalculatePeriod;
    }

    public void setRiskCalculatePeriod(String riskCalculatePeriod) {
        // Not set by the constructor, so it is null until this setter is called.
        this.riskCalculatePeriod = riskCalculatePeriod;
    }
}
