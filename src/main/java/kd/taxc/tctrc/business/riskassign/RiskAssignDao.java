/*
 * Reads a single tctrc_risk_assign row through the query service, filtered by organization.
 */
package kd.taxc.tctrc.business.riskassign;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 风险分配
 */
public class RiskAssignDao {

    public final static String ENTITY_NAME = "tctrc_risk_assign";

    public static DynamicObject queryDataByOrgId(Long orgId,String selectFields){
        return queryOneData(selectFields,new QFilter[]{new QFilter("org", "=", orgId)});
    }

    /**
     * Callers pass their own filters; selectFields names the columns of the returned flat row.
     */
    public static DynamicObject queryOneData(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryOne(ENTITY_NAME, selectFields, filters);
    }

}
