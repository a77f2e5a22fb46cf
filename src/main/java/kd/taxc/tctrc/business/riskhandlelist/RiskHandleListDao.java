/*
 * Builds filters on the risk handle-list entity and runs them through the query service, returning
 * flat rows of selectFields. Both query methods restrict by run organization and can exclude risk
 * levels. They differ only in whether a status condition exists and whether the date bounds are
 * optional.
 */
package kd.taxc.tctrc.business.riskhandlelist;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 风险清单处理
 */
public class RiskHandleListDao {

    /**
     * 风险清单处理数据
     */
    public final static String RISK_HANDLE_LIST_ENTITY_NAME = "tctrc_handle_list";

    public static DynamicObjectCollection queryRiskHandleListData(String handleStatus, Date startDate, Date endDate, List<Long> orgIds, List<Long> excludeRiskLevelIds,String selectFields) {
        // Both date bounds are always added, so a row matches only when its whole period lies
        // within [startDate, endDate].
        QFilter filter = (new QFilter("startdate", ">=", startDate))
                .and(new QFilter("enddate", "<=", endDate))
                .and(new QFilter("runorg", "in", orgIds));
        if (StringUtils.isNotEmpty(handleStatus)) {
            filter = filter.and(new QFilter("status", "=", handleStatus));
        }
        // A null or empty exclusion list adds no condition, so every risk level is kept.
        if (!CollectionUtils.isEmpty(excludeRiskLevelIds)) {
            filter = filter.and(new QFilter("rlevel", "not in", excludeRiskLevelIds));
        }
        return queryData(selectFields,new QFilter[]{filter});
    }

    public static DynamicObjectCollection queryRiskHandleListData(Date startDate, Date endDate, List<Long> orgIds, List<Long> excludeRiskLevelIds,String selectFields) {
        // Only runorg is mandatory. Example: a null startDate with endDate set gives runorg in
        // orgIds and enddate <= endDate.
        QFilter filter = new QFilter("runorg", "in", orgIds);
        if(startDate!=null){
            filter =  filter.and(new QFilter("startdate", ">=", startDate));
        }
        if(endDate!=null){
            filter =  filter.and(new QFilter("enddate", "<=", endDate));
        }
        if (!CollectionUtils.isEmpty(excludeRiskLevelIds)) {
            filter = filter.and(new QFilter("rlevel", "not in", excludeRiskLevelIds));
        }
        return queryData(selectFields,new QFilter[]{filter});
    }

    /**
     * Every query in this class ends here, so the entity name is fixed in one place.
     */
    public static DynamicObjectCollection queryData(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(RISK_HANDLE_LIST_ENTITY_NAME, selectFields, filters);
    }

}
