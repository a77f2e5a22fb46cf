/*
 * Wraps ElementResultDao for reading element result records. Two methods pass their arguments
 * straight through, and queryElementResult turns a list of calculation results into one batched
 * query. It gathers the distinct org ids, the distinct element ids and the earliest and latest
 * start date. It then asks the DAO for every record whose start date falls in that span, so
 * records for other org and element pairs inside the sets may also come back.
 */
package kd.taxc.tctrc.business.element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.taxc.tctrc.common.entity.calculate.ElementCalculateResultDo;

public class ElementResultBusiness {

    public static DynamicObjectCollection queryRiskElementResult(Collection<Long> elementDef, Date startDate, Date endDate, Long org, String selectProperties) {
        return ElementResultDao.queryRiskElementResult(elementDef, startDate, endDate, org, selectProperties);
    }

    public static  DynamicObjectCollection queryDataCompareRiskElementResult(QFilter[] filters,String selectProperties){
        return ElementResultDao.queryData(selectProperties,filters);
    }

    /**
     * 查询风险要素结果表数据
     * @param elementCalculateResults 要素计算结果do集合
     * @param useType 实体字段值
     * @param selectProperties 筛选字段
     * @return 要素结果DynamicObject集合
     */
    public static List<DynamicObject> queryElementResult(List<ElementCalculateResultDo> elementCalculateResults, String useType, String selectProperties) {
        Set<Long> orgSet = new HashSet<>(16);
        Set<Long> elementSet = new HashSet<>(16);
        Date startDate = null;
        Date endDate = null;
        for (ElementCalculateResultDo elementCalculateResult : elementCalculateResults) {
            // The org id arrives as a string; a value that Long.parseLong cannot read throws
            // NumberFormatException and aborts the whole query.
            orgSet.add(Long.parseLong(elementCalculateResult.getOrgId()));
            elementSet.add(elementCalculateResult.getElementId());
            // Both bounds come from start dates because the DAO compares only the startdata field
            // against them; start days 5, 2 and 9 give a span from day 2 to day 9.
            if (startDate == null || startDate.compareTo(elementCalculateResult.getStartDate()) > 0) {
                startDate = elementCalculateResult.getStartDate();
            }
            if (endDate == null || endDate.compareTo(elementCalculateResult.getStartDate()) < 0) {
                endDate = elementCalculateResult.getStartDate();
            }
        }
        // An empty input leaves both dates null and both sets empty.
        // Copied into a plain ArrayList so callers get a mutable List.
        return new ArrayList<>(ElementResultDao.queryRiskElementResult(orgSet, elementSet, startDate, endDate, useType, selectProperties));
    }

    public static DynamicObject[] getElementResults(List<Long> ids) {
        return ElementResultDao.loadDataById(ids);
    }
}
