/*
 * Mutable parameter bean for calculating one risk for one running organisation over one period.
 * The full constructor sets the identity, type, cycle, period, assigning organisation and plan.
 * The element fields, filter conditions and dateString are filled through setters afterwards.
 * Which of them apply depends on the risk type: a numeric risk uses elementId and elementCode, and
 * a check risk uses filterElements.
 */
package kd.taxc.tctrc.common.entity.calculate;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tctrc.common.entity.FilterElement;

/**
 * 风险计算参数：一个风险在一个运行组织、一个期间的计算
 */
public class RiskCalculateParamDo {

    /**
     * 风险运行结果id
     */
    private String resultId;
    /**
     * Running organisation record; ElementFetchDataHelper reads its id as a long for the org
     * filter in sampling fetches.
     */
    private DynamicObject runOrg;
    private Long riskId;
    /**
     * 风险类型，见 RiskTypeEnum
     */
    private String riskType;
    /**
     * 风险计算周期（caltype）
     */
    private String riskCalculateCycle;
    /**
     * Period bounds; ElementFetchDataHelper widens them to whole days or steps through them month
     * by month, depending on the data source's fields.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Organisation that assigned the run, kept apart from runOrg.
     */
    private DynamicObject assignOrg;
    private String planNumber;
    /**
     * 数值类风险的要素
     */
    private Long elementId;
    private String elementCode;
    /**
     * 校验类风险的条件
     */
    private List<FilterElement> filterElements;
    /**
     * 运行结果的期间文本，如 2020-03
     */
    private String dateString;

    /**
     * Leaves every field null, to be filled through setters.
     */
    public RiskCalculateParamDo() {
    }

    /**
     * elementId, elementCode, filterElements and dateString are not parameters and start null.
     */
    public RiskCalculateParamDo(String resultId, DynamicObject runOrg, Long riskId, String riskType,
                                String riskCalculateCycle, Date startDate, Date endDate, DynamicObject assignOrg,
                                String planNumber) {
        this.resultId = resultId;
        this.runOrg = runOrg;
        this.riskId = riskId;
        this.riskType = riskType;
        this.riskCalculateCycle = riskCalculateCycle;
        this.startDate = startDate;
        this.endDate = endDate;
        this.assignOrg = assignOrg;
        this.planNumber = planNumber;
    }

    public String getResultId() {
        return resultId;
    }

    public void setResultId(String resultId) {
        this.resultId = resultId;
    }

    /**
     * Must be non-null and carry an id before fetchDataForSampleRisk runs, since that method calls
     * getLong on it.
     */
    public DynamicObject getRunOrg() {
        return runOrg;
    }

    public void setRunOrg(DynamicObject runOrg) {
        this.runOrg = runOrg;
    }

    public Long getRiskId() {
        return riskId;
    }

    public void setRiskId(Long riskId) {
        this.riskId = riskId;
    }

    public String getRiskType() {
        return riskType;
    }

    public void setRiskType(String riskType) {
        this.riskType = riskType;
    }

    public String getRiskCalculateCycle() {
        return riskCalculateCycle;
    }

    public void setRiskCalculateCycle(String riskCalculateCycle) {
        this.riskCalculateCycle = riskCalculateCycle;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * The setters replace the period without checking that startDate comes before endDate.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public DynamicObject getAssignOrg() {
        return assignOrg;
    }

    public void setAssignOrg(DynamicObject assignOrg) {
        this.assignOrg = assignOrg;
    }

    public String getPlanNumber() {
        return planNumber;
    }

    public void setPlanNumber(String planNumber) {
        this.planNumber = planNumber;
    }

    public Long getElementId() {
        return elementId;
    }

    public void setElementId(Long elementId) {
        this.elementId = elementId;
    }

    public String getElementCode() {
        return elementCode;
    }

    public void setElementCode(String elementCode) {
        this.elementCode = elementCode;
    }

    public List<FilterElement> getFilterElements() {
        return filterElements;
    }

    /**
     * The list is stored by reference and read in order as one formula.
     */
    public void setFilterElements(List<FilterElement> filterElements) {
        this.filterElements = filterElements;
    }

    public String getDateString() {
        return dateString;
    }

    /**
     * Text form only, such as 2020-03; nothing here derives it from startDate.
     */
    public void setDateString(String dateString) {
        this.dateString = dateString;
    }
}
