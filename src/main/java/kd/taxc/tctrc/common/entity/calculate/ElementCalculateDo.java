/*
 * Carries one element calculation through its stages: the inherited parameters are fixed at
 * construction, then the fetch rule and the calculated result are attached through setters.
 */
package kd.taxc.tctrc.common.entity.calculate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一次要素计算：参数、底层要素的取数规则，以及计算结果
 */
public class ElementCalculateDo extends ElementCalculateParamDo {

    /**
     * Null until setElementFetchRuleParam is called.
     */
    private ElementFetchRuleParamDo elementFetchRuleParam;
    /**
     * Null until setElementCalculateResult is called.
     */
    private ElementCalculateResultDo elementCalculateResult;

    public ElementCalculateDo(DynamicObject element, String orgId, Date originalStartDate, Date startDate,
                              Date endDate, String formula) {
        super(element, orgId, originalStartDate, startDate, endDate, formula);
    }

    public ElementFetchRuleParamDo getElementFetchRuleParam() {
        return elementFetchRuleParam;
    }

    public void setElementFetchRuleParam(ElementFetchRuleParamDo elementFetchRuleParam) {
        this.elementFetchRuleParam = elementFetchRuleParam;
    }

    public ElementCalculateResultDo getElementCalculateResult() {
        return elementCalculateResult;
    }

    public void setElementCalculateResult(ElementCalculateResultDo elementCalculateResult) {
        this.elementCalculateResult = elementCalculateResult;
    }
}
