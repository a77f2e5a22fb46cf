/*
 * Holds what a bottom-level element fetch needs: the rule maps, the shifted period as yyyy-MM-dd
 * text, and the period chosen by the element's data type. ElementFetchDataHelper.build reads
 * orgid, startdate, enddate and fieldname from each rule map.
 */
package kd.taxc.tctrc.common.entity.calculate;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 底层要素取数参数：取数规则，偏差后的期间（yyyy-MM-dd），以及按数据类型确定的取数期间
 */
public class ElementFetchRuleParamDo {

    /**
     * Each map is one fetch rule, with all values held as text.
     */
    private List<Map<String, String>> ruleMapList;
    private String deviatedStartDate;
    private String deviatedEndDate;
    /**
     * Held as Date values, unlike the shifted dates, which are text.
     */
    private Date startDateByDataType;
    private Date endDateByDataType;

    public ElementFetchRuleParamDo(List<Map<String, String>> ruleMapList, String deviatedStartDate,
                                   String deviatedEndDate, Date startDateByDataType, Date endDateByDataType) {
        this.ruleMapList = ruleMapList;
        this.deviatedStartDate = deviatedStartDate;
        this.deviatedEndDate = deviatedEndDate;
        this.startDateByDataType = startDateByDataType;
        this.endDateByDataType = endDateByDataType;
    }

    public List<Map<String, String>> getRuleMapList() {
        return ruleMapList;
    }

    public Date getStartDateByDataType() {
        return startDateByDataType;
    }

    public Date getEndDateByDataType() {
        return endDateByDataType;
    }
}
