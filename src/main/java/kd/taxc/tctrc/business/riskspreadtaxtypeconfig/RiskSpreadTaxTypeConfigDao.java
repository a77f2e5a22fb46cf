/*
 * Queries the risk push tax type configuration entity through QueryServiceHelper, which returns
 * read-only rows holding the requested fields.
 */
package kd.taxc.tctrc.business.riskspreadtaxtypeconfig;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.BooleanEnum;

/**
 *  风险指引（自定义风险推送税种配置）
 * */
public class RiskSpreadTaxTypeConfigDao {

    public static final String ENTITY_NAME = "tctrc_risk_taxtype_config";


    // 查询所有启用的配置
    public static DynamicObjectCollection queryAllEnableData(String selectFields) {
        // A configuration counts as enabled when its enable field equals the BooleanEnum.YES code.
        QFilter filter = new QFilter("enable", "=", BooleanEnum.YES.getCode());
        return queryData(selectFields, new QFilter[]{filter});
    }


    public static DynamicObjectCollection queryData(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(ENTITY_NAME, selectFields, filters);
    }
}
