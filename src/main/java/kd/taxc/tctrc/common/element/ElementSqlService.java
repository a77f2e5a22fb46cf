/*
 * Reads enabled element definitions and resolves the field name a sampling rule filters on. It
 * uses the element and custom data-source entities and shares the field-naming rule with
 * ElementFetchDataHelper.
 */
package kd.taxc.tctrc.common.element;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.datawarehouse.ElementFetchDataHelper;

/**
 * 要素查询服务
 */
public class ElementSqlService {

    /**
     * 计算用到的要素字段
     */
    private static final String ELEMENT_FIELDS = "id,number,name,bottom,formula,timedeviationtype,timedeviationcount,"
            + "risktimedeviationtype,datatype,json_tag";

    /**
     * 查询所有启用的要素，key 为要素编码；编码重复时保留第一条
     */
    public static Map<String, DynamicObject> queryAllEnableEleInfoMap() {
        // toMap with a keep-first merge avoids IllegalStateException on duplicate numbers; which
        // row counts as first follows the query's row order, and the filter does not fix that
        // order.
        return QueryServiceHelper.query("tctrc_element", ELEMENT_FIELDS, new QFilter[]{new QFilter("enable", "=", "1")})
                .stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v, (oldData, newData) -> oldData));
    }

    /**
     * 抽样项（{"tableid":"..","fieldname":"..","condition":">","value":".."}）过滤所用的字段，命名与取数结果的属性名一致，
     * 子表字段为 "子表名.字段名"
     */
    public static List<String> getFilterFieldNameList(String json) {
        List<String> result = new ArrayList<>(1);
        if (StringUtils.isEmpty(json)) {
            return result;
        }
        // The JSON is read as a raw Map, so tableid and fieldname may be numbers or text; toString
        // covers both.
        Map<?, ?> ruleMap = SerializationUtils.fromJsonString(json, Map.class);
        String fieldName = ruleMap.get("fieldname") == null ? null : ruleMap.get("fieldname").toString();
        // Without a fieldname or a tableid the list stays empty, the same as having no filter.
        if (StringUtils.isEmpty(fieldName) || ruleMap.get("tableid") == null) {
            return result;
        }
        // subname is aliased as zbsubname so the rows carry the property names that
        // ElementFetchDataHelper.getFieldName reads.
        DynamicObjectCollection fields = QueryServiceHelper.query("tctb_custom_datasource",
                "subname as zbsubname,ischild,entryentity.fieldsubname,entryentity.fieldname",
                new QFilter[]{new QFilter("id", "=", Long.parseLong(ruleMap.get("tableid").toString()))});
        // The field name comes back unchanged when the data source lists no such field.
        result.add(ElementFetchDataHelper.getFieldName(fields, fieldName));
        return result;
    }
}
