/*
 * Holds one risk's calculated outcome for one organization and period as a plain mutable bean. The
 * calculation fills it through setters, and callers read it back through getters. Nothing is
 * validated or defaulted, so every field stays null until something sets it. The period is carried
 * twice, as startDate/endDate and as the text in dateString, and the two stay in step only if the
 * code that sets them keeps them so.
 */
package kd.taxc.tctrc.common.entity.calculate;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 风险计算结果，保存为风险运行结果
 */
public class RiskCalculateResultDo {

    private String resultId;
    /**
     * The risk and both organizations are kept as whole DynamicObject records rather than ids, so
     * the bean carries whatever fields were loaded with them.
     */
    private DynamicObject riskObject;
    private DynamicObject runOrg;
    private DynamicObject assignOrg;
    private String planNumber;
    private Date startDate;
    private Date endDate;
    /**
     * Period as text, the same kind of value that RiskRunResultGroupKeyDo carries in its key.
     */
    private String dateString;
    /**
     * Boxed Boolean: it is null until set, and unboxing an unset flag in a condition throws
     * NullPointerException. The same holds for denominatorZero.
     */
    private Boolean emptyField;
    private Boolean denominatorZero;
    /**
     * 计算结果：数值类为要素值，其他类型为 "true"/"false"
     */
    private String result;
    /**
     * 风险等级，见 RiskResultLevelEnum
     */
    private String riskLevel;
    /**
     * Held as text, like result; no numeric form is enforced here.
     */
    private String riskScore;
    private String riskDesc;
    /**
     * 展示用的公式或条件文本
     */
    private String json;
    /**
     * 结果下钻记录（tctrc_result_records）
     */
    private List<DynamicObject> resultRecords;
    /**
     * 抽样类风险的记录值
     */
    private List<String> recordValueList;
    /**
     * 抽样类风险的过滤字段值
     */
    private List<String> filterFieldValueList;

    public String getResultId() {
        return resultId;
    }

    public void setResultId(String resultId) {
        this.resultId = resultId;
    }

    public DynamicObject getRiskObject() {
        return riskObject;
    }

    public void setRiskObject(DynamicObject riskObject) {
        this.riskObject = riskObject;
    }

    public DynamicObject getRunOrg() {
        return runOrg;
    }

    public void setRunOrg(DynamicObject runOrg) {
        this.runOrg = runOrg;
    }

    public DynamicObject getAssignOrg() {
        return assignOrg;
    }

    public void setAssignOrg(DynamicObject assignOrg) {
        this.assignOrg = assignOrg;
    }

    public void setPlanNumber(String planNumber) {
        this.planNumber = planNumber;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getDateString() {
        return dateString;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }

    public Boolean getEmptyField() {
        return emptyField;
    }

    public void setEmptyField(Boolean emptyField) {
        this.emptyField = emptyField;
    }

    public Boolean getDenominatorZero() {
        return denominatorZero;
    }

    public void setDenominatorZero(Boolean denominatorZero) {
        this.denominatorZero = denominatorZero;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getRiskLevel() {
        return riskLevel;
    }

    public void setRiskLevel(String riskLevel) {
        this.riskLevel = riskLevel;
    }

    public String getRiskScore() {
        return riskScore;
    }

    public void setRiskScore(String riskScore) {
        this.riskScore = riskScore;
    }

    public String getRiskDesc() {
        return riskDesc;
    }

    public void setRiskDesc(String riskDesc) {
        this.riskDesc = riskDesc;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public List<DynamicObject> getResultRecords() {
        return resultRecords;
    }

    /**
     * The list reference is stored as given, not copied, so later changes to the caller's list
     * show through getResultRecords.
     */
    public void setResultRecords(List<DynamicObject> resultRecords) {
        this.resultRecords = resultRecords;
    }

    /**
     * Stored by reference, as in setResultRecords; setFilterFieldValueList stores its list the
     * same way.
     */
    public void setRecordValueList(List<String> recordValueList) {
        this.recordValueList = recordValueList;
    }

    public void setFilterFieldValueList(List<String> filterFieldValueList) {
        this.filterFieldValueList = filterFieldValueList;
    }
}
