/*
 * Facade over RiskHandleListDao that passes handle-list queries through unchanged.
 */
package kd.taxc.tctrc.business.riskhandlelist;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 风险清单处理
 */
public class RiskHandleListBusiness {


    /**
     * Both dates are required here, and the status condition applies only when handleStatus is
     * non-empty.
     */
    public static DynamicObjectCollection queryRiskHandleListData(String handleStatus, Date startDate, Date endDate, List<Long> orgIds, List<Long> excludeRiskLevelIds,String selectFields) {
       return RiskHandleListDao.queryRiskHandleListData(handleStatus, startDate,endDate, orgIds, excludeRiskLevelIds,selectFields);
    }

    /**
     * No status condition; either date may be null to drop its bound.
     */
    public static DynamicObjectCollection queryRiskHandleListData(Date startDate, Date endDate, List<Long> orgIds, List<Long> excludeRiskLevelIds,String selectFields) {
        return RiskHandleListDao.queryRiskHandleListData( startDate,endDate, orgIds, excludeRiskLevelIds,selectFields);
    }

}
