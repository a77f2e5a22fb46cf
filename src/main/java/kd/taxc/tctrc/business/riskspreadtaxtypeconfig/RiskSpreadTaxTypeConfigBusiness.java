/*
 * Passes the query for enabled risk push tax type configurations through to
 * RiskSpreadTaxTypeConfigDao.
 */
package kd.taxc.tctrc.business.riskspreadtaxtypeconfig;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 *  风险指引（自定义风险推送税种配置）
 * */
public class RiskSpreadTaxTypeConfigBusiness {

    // 查询所有启用的配置
    public static DynamicObjectCollection queryAllEnableData(String selectFields) {
        return RiskSpreadTaxTypeConfigDao.queryAllEnableData(selectFields);
    }

}
