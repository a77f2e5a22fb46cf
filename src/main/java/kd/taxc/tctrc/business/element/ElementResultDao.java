/*
 * Reads the tdm_element_result entity through the platform query and load helpers. The two
 * queryRiskElementResult overloads build a QFilter and hand it to one of the queryData overloads,
 * which run a read-only query for the chosen fields. loadDataById instead loads whole objects by
 * primary key.
 */
package kd.taxc.tctrc.business.element;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ElementResultDao {
    public static final String ELEMENT_RESULT_ENTITY_NAME = "tdm_element_result";

    /**
     * Matches an exact period: a record is returned only if its startdata and enddata equal the
     * given dates, its usetype is "0" and its element is in the collection, with the latest
     * runtime first.
     */
    public static DynamicObjectCollection queryRiskElementResult(Collection<Long> elementDef, Date startDate, Date endDate, Long org, String selectProperties) {
        QFilter qFilter = new QFilter("elementdef", QCP.in, elementDef).and("startdata", QCP.equals, startDate).and("enddata", QCP.equals, endDate).and("org", QCP.equals, org).and("usetype", QCP.equals, "0");
        return queryData(selectProperties, new QFilter[]{qFilter}, "runtime desc");
    }

    /**
     * 查询风险要素结果表数据
     *
     * @param orgSet     组织
     * @param elementSet 要素
     * @param startDate  开始日期
     * @param endDate    结束日期
     * @param useType    实体字段值
     * @return 要素结果表数据
     */
    public static DynamicObjectCollection queryRiskElementResult(Collection<Long> orgSet, Collection<Long> elementSet, Date startDate, Date endDate, String useType, String selectProperties) {
        // Both date conditions sit on startdata and are inclusive, so a record starting on either
        // bound is kept; the end of the record's period is not checked.
        QFilter qFilter = new QFilter("org", QCP.in, orgSet).and("elementdef", QCP.in, elementSet)
                .and("startdata", QCP.large_equals, startDate).and("startdata", QCP.less_equals, endDate)
                .and("usetype", QCP.equals, useType);
        return queryData(selectProperties, new QFilter[]{qFilter});
    }

    public static DynamicObjectCollection queryData(String selectProperty, QFilter[] filterArgs) {
        return QueryServiceHelper.query(ELEMENT_RESULT_ENTITY_NAME, selectProperty, filterArgs);
    }
    public static DynamicObjectCollection queryData(String selectProperty, QFilter[] filterArgs,String orderby) {
        return QueryServiceHelper.query(ELEMENT_RESULT_ENTITY_NAME, selectProperty, filterArgs,orderby);
    }

    /**
     * Unlike queryData, this returns full entity objects for the given ids rather than a field
     * projection.
     */
    public static DynamicObject[] loadDataById(List<Long> ids) {
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(ELEMENT_RESULT_ENTITY_NAME));
    }
}
