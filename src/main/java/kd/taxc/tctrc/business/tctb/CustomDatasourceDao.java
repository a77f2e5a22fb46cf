/*
 * Reads tctb_custom_datasource records through QueryServiceHelper, with queryDataById building an
 * id-in filter for queryData to run.
 */
package kd.taxc.tctrc.business.tctb;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 自定义数据源dao层
 */
public class CustomDatasourceDao {

    public static final String CUSTOM_DATASOURCE_ENTITY_NAME = "tctb_custom_datasource";

    public static DynamicObjectCollection queryDataById(Collection<Long> ids, String selectFields){
        // Only the listed fields come back, and the ids collection is passed straight into the in
        // condition.
        QFilter filter = new QFilter("id", "in", ids);
        return CustomDatasourceDao.queryData(selectFields, new QFilter[]{filter});
    }

    public static DynamicObjectCollection queryData(String selectFields, QFilter[] filters){
        return QueryServiceHelper.query(CUSTOM_DATASOURCE_ENTITY_NAME,selectFields, filters);
    }
}
