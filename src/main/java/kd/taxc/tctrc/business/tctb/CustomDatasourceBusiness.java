package kd.taxc.tctrc.business.tctb;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 自定义数据源业务处理
 */
public class CustomDatasourceBusiness {

    /**
     * 根据自定义数据源id集合查询数据
     * @param ids 自定义数据源id
     * @param selectFields 查询的字段集合
     * @return 数据对象集合
     */
    public static DynamicObjectCollection queryCustomDatasourceById(Collection<Long> ids, String selectFields){
        // Passes straight through to the dao; no extra filtering is applied.
        return CustomDatasourceDao.queryDataById(ids, selectFields);
    }
}
