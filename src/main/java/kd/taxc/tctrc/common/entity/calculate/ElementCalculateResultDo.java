/*
 * Result record of one element calculation. It holds the element's identity, the organisation and
 * requested period, the value as text, the run time, the period data was actually fetched for, and
 * flags for a zero denominator or an empty field. Most fields are fixed by the constructor. value,
 * emptyField, saveDb and elementResultId can change; the last two track whether the result was
 * stored and under which id.
 */
package kd.taxc.tctrc.common.entity.calculate;

import java.util.Date;

/**
 * 要素计算结果
 */
public class ElementCalculateResultDo {

    private Long elementId;
    private String elementCode;
    private String elementName;
    private String orgId;
    /**
     * Requested period, kept apart from eleStartDate and eleEndDate, which hold the period
     * actually fetched.
     */
    private Date startDate;
    private Date endDate;
    /**
     * 计算值，空字段或分母为零时为 "null"
     */
    private String value;
    private Date runTime;
    /**
     * 实际取数的开始、结束日期
     */
    private Date eleStartDate;
    private Date eleEndDate;
    /**
     * Boxed Booleans are stored as passed, so they can be null as well as true or false.
     */
    private Boolean denominatorZero;
    private Boolean emptyField;
    /**
     * 要素的时间偏差类型
     */
    private Integer elementCalCycle;
    /**
     * 是否保存到要素结果表
     */
    private Boolean saveDb = false;
    /**
     * 保存后的要素结果id
     */
    private String elementResultId;

    /**
     * saveDb is not a parameter and starts false; elementResultId starts null.
     */
    public ElementCalculateResultDo(Long elementId, String elementCode, String elementName, String orgId,
                                    Date startDate, Date endDate, String value, Date runTime, Date eleStartDate,
                                    Date eleEndDate, Boolean denominatorZero, Boolean emptyField,
                                    Integer elementCalCycle) {
        this.elementId = elementId;
        this.elementCode = elementCode;
        this.elementName = elementName;
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.value = value;
        this.runTime = runTime;
        this.eleStartDate = eleStartDate;
        this.eleEndDate = eleEndDate;
        this.denominatorZero = denominatorZero;
        this.emptyField = emptyField;
        this.elementCalCycle = elementCalCycle;
    }

    public Long getElementId() {
        return elementId;
    }

    public String getElementCode() {
        return elementCode;
    }

    public String getElementName() {
        return elementName;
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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Date getRunTime() {
        return runTime;
    }

    public Date getEleStartDate() {
        return eleStartDate;
    }

    public Date getEleEndDate() {
        return eleEndDate;
    }

    public Boolean getDenominatorZero() {
        return denominatorZero;
    }

    public Boolean getEmptyField() {
        return emptyField;
    }

    public void setEmptyField(Boolean emptyField) {
        this.emptyField = emptyField;
    }

    public Integer getElementCalCycle() {
        return elementCalCycle;
    }

    public Boolean getSaveDb() {
        return saveDb;
    }

    public void setSaveDb(Boolean saveDb) {
        this.saveDb = saveDb;
    }

    public String getElementResultId() {
        return elementResultId;
    }

    /**
     * Null until this setter is called.
     */
    public void setElementResultId(String elementResultId) {
        this.elementResultId = elementResultId;
    }
}
