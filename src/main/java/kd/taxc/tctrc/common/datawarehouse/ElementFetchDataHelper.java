/*
 * Turns a custom data-source definition into ORM queries; it has one row per field, with flag
 * columns marking the organisation, date, year and month fields. build resolves a rule's org and
 * period into filters and its value field into a FetchQuery, which fetchData then runs to collect
 * non-blank numbers. fetchDataForSampleRisk instead returns whole rows for a sampling rule. Both
 * share getFieldName, which qualifies child-table fields as subname.fieldname, and getFilters,
 * which builds the org and period conditions.
 */
package kd.taxc.tctrc.common.datawarehouse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.entity.calculate.ElementCalculateDo;
import kd.taxc.tctrc.common.entity.calculate.RiskCalculateParamDo;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.StringUtil;

/**
 * 从自定义数据源取数。数据源的 name 即数据所在的实体，数据源的每一行是一个字段（entryentity.*）：
 * orgstate 为 "1" 的是组织字段，datastate 为 "1" 的是日期字段，yearstate / monthstate 为 "1" 的是年、月字段。
 */
public class ElementFetchDataHelper {

    /**
     * Stateless singleton with no fields, so one instance serves every caller.
     */
    private static final ElementFetchDataHelper INSTANCE = new ElementFetchDataHelper();

    public static ElementFetchDataHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 组装底层要素一条取数规则的查询
     *
     * @param elementCalculateDo 要素计算参数
     * @param datasourceList     规则对应的数据源（每个字段一行）
     * @param ruleMap            取数规则，见 ElementUtil.findNewRule
     * @return 取数查询
     */
    public FetchQuery build(ElementCalculateDo elementCalculateDo, List<DynamicObject> datasourceList,
            Map<String, String> ruleMap) {
        // The rule map must hold orgid, startdate and enddate as text; a missing orgid makes
        // Long.parseLong throw.
        QFilter[] filters = getFilters(datasourceList, Long.parseLong(ruleMap.get("orgid")),
                DateUtils.stringToDate(ruleMap.get("startdate")), DateUtils.stringToDate(ruleMap.get("enddate")));
        // The first row's name is taken as the entity, so datasourceList must not be empty.
        return new FetchQuery(elementCalculateDo.getElement().getString("number"), datasourceList.get(0).getString("name"),
                getFieldName(datasourceList, ruleMap.get("fieldname")), filters);
    }

    /**
     * 取数：每条符合条件的数据的取值字段，空值忽略
     */
    public List<BigDecimal> fetchData(FetchQuery fetchQuery, StringJoiner logJoiner) {
        // Aliasing the value field as fetchvalue lets the loop read it under one fixed name,
        // whatever the field path is.
        DynamicObjectCollection rows = QueryServiceHelper.query(fetchQuery.entity, fetchQuery.valueField + " as fetchvalue",
                fetchQuery.filters);
        List<BigDecimal> values = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Object value = row.get("fetchvalue");
            // Null or blank values are skipped rather than read as zero, so values can be shorter
            // than rows; non-numeric text throws NumberFormatException.
            if (value != null && StringUtil.isNotEmpty(value.toString().trim())) {
                values.add(new BigDecimal(value.toString().trim()));
            }
        }
        // Logs both counts so a gap between matched rows and usable values shows up.
        logJoiner.add("element " + fetchQuery.elementCode + " fetch " + fetchQuery.entity + "." + fetchQuery.valueField
                + " rows: " + rows.size() + ", values: " + values.size());
        return values;
    }

    /**
     * 抽样风险取数：运行组织和期间内满足抽样项条件（{"tableid","fieldname","condition","value"}）的数据行，
     * 包含数据源的全部字段（命名同抽样结果记录）和 id
     *
     * @return 数据源不存在时为 null
     */
    public DynamicObjectCollection fetchDataForSampleRisk(RiskCalculateParamDo riskParam,
            Map<String, List<DynamicObject>> datasourceMap, Map<String, String> ruleMap, StringJoiner logJoiner) {
        // 值可能不是文本（例如数字），按 Object 读取
        Map<?, ?> rule = ruleMap;
        // A missing tableid key and an unknown tableid both lead to the null return below.
        List<DynamicObject> datasourceList = rule.get("tableid") == null ? null : datasourceMap.get(rule.get("tableid").toString());
        if (CollectionUtils.isEmpty(datasourceList)) {
            logJoiner.add("sampling datasource not found, rule: " + ruleMap);
            return null;
        }
        // LinkedHashSet drops a field named twice and keeps the data-source order in the select
        // list.
        Set<String> fieldNames = new LinkedHashSet<>(16);
        for (DynamicObject datasource : datasourceList) {
            fieldNames.add(getFieldName(datasource));
            // 与抽样结果记录的字段命名一致：凭证的科目、账簿类型字段另取 "子表名.字段名"
            String fieldSubName = datasource.getString("entryentity.fieldsubname");
            if (StringUtil.equals("gl_voucher", datasource.getString("name"))
                    && (StringUtil.equals("bd_accountview", fieldSubName) || StringUtil.equals("bd_accountbookstype", fieldSubName))) {
                // For a voucher field that refers to the account or book-type table, the
                // subname-qualified name is selected in addition to the name from getFieldName.
                fieldNames.add(datasource.getString("zbsubname") + "." + datasource.getString("entryentity.fieldname"));
            }
        }
        // id is always selected so each sampled row can be traced back to its record.
        fieldNames.add("id");

        // Org and period filters from getFilters are copied as they are, including null entries.
        List<QFilter> filters = new ArrayList<>(4);
        for (QFilter filter : getFilters(datasourceList, riskParam.getRunOrg().getLong("id"), riskParam.getStartDate(),
                riskParam.getEndDate())) {
            filters.add(filter);
        }
        // The sampling condition is optional; with no fieldname, only the org and period filters
        // apply.
        Object fieldName = rule.get("fieldname");
        if (fieldName != null && StringUtil.isNotEmpty(fieldName.toString())) {
            String condition = String.valueOf(rule.get("condition"));
            // == is mapped to =, other operators such as > pass through unchanged, and the value
            // keeps the type it had in the JSON.
            filters.add(new QFilter(getFieldName(datasourceList, fieldName.toString()),
                    "==".equals(condition) ? "=" : condition, rule.get("value")));
        }
        String entity = datasourceList.get(0).getString("name");
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, String.join(",", fieldNames),
                filters.toArray(new QFilter[0]));
        logJoiner.add("sampling fetch " + entity + " rule " + ruleMap + " rows: " + rows.size());
        return rows;
    }

    /**
     * 字段在取数结果中的名称：数据源字段行中字段名为 fieldName 的行的名称，没有该行时为 fieldName 本身
     */
    public static String getFieldName(List<DynamicObject> datasourceList, String fieldName) {
        // Linear scan; the first row whose field name matches wins.
        for (DynamicObject datasource : datasourceList) {
            if (fieldName.equals(datasource.getString("entryentity.fieldname"))) {
                return getFieldName(datasource);
            }
        }
        // Falling back to the name itself lets a field the data source does not list still be
        // queried as given.
        return fieldName;
    }

    /**
     * 子表字段（ischild 且字段所属子表为数据源子表）为 "子表名.字段名"，其余为字段名
     */
    private static String getFieldName(DynamicObject datasource) {
        String subName = datasource.getString("zbsubname");
        String fieldName = datasource.getString("entryentity.fieldname");
        // Example: zbsubname entries, ischild true, fieldsubname entries and fieldname amount give
        // entries.amount; with ischild false the result stays amount.
        if (datasource.getBoolean("ischild") && StringUtil.equals(subName, datasource.getString("entryentity.fieldsubname"))) {
            return subName + "." + fieldName;
        }
        return fieldName;
    }

    /**
     * 组织和期间条件：组织字段等于组织；有日期字段时日期在期间内，否则有年、月字段时年月在期间内。
     * 数据源没有对应字段时不加该条件（数组中为 null）
     */
    private QFilter[] getFilters(List<DynamicObject> datasourceList, long orgId, Date startDate, Date endDate) {
        String orgField = getStateFieldName(datasourceList, "orgstate");
        String dateField = getStateFieldName(datasourceList, "datastate");
        String yearField = getStateFieldName(datasourceList, "yearstate");
        String monthField = getStateFieldName(datasourceList, "monthstate");
        // Each filter stays null when the data source has no matching field, and the query then
        // runs without that restriction.
        QFilter orgFilter = orgField == null ? null : new QFilter(orgField, "=", orgId);
        QFilter dateFilter = null;
        if (dateField != null) {
            // The start is widened to the start of its day and the end to the end of its day, so
            // timestamps on the boundary days are included.
            dateFilter = new QFilter(dateField, ">=", DateUtils.getFirstDateOfDay(startDate))
                    .and(new QFilter(dateField, "<=", DateUtils.getLastDateOfDay(endDate)));
        } else if (yearField != null && monthField != null) {
            // 期间内的每个月一个 (年 and 月) 条件，以 or 连接
            for (Date month = DateUtils.getFirstDateOfMonth(startDate); !month.after(endDate); month = DateUtils.addMonth(month, 1)) {
                // Example: 2020-11-15 to 2021-01-10 gives one year-and-month condition each for
                // 2020-11, 2020-12 and 2021-01; the loop starts on the first day of the start
                // month and stops once a month start passes endDate.
                QFilter monthFilter = new QFilter(yearField, "=", Integer.parseInt(DateUtils.format(month, "yyyy")))
                        .and(new QFilter(monthField, "=", DateUtils.getMonthOfDate(month)));
                // If endDate falls before the first day of the start month, no month is visited
                // and dateFilter stays null.
                dateFilter = dateFilter == null ? monthFilter : dateFilter.or(monthFilter);
            }
        }
        // Always two entries, org first and then period, either of which may be null.
        return new QFilter[]{orgFilter, dateFilter};
    }

    private String getStateFieldName(List<DynamicObject> datasourceList, String state) {
        for (DynamicObject datasource : datasourceList) {
            // Only the text 1 marks a flagged field; when several rows are flagged, the first one
            // is used.
            if ("1".equals(datasource.getString("entryentity." + state))) {
                return getFieldName(datasource);
            }
        }
        return null;
    }

    /**
     * 一条取数规则的查询：实体、取值字段和过滤条件
     */
    public static class FetchQuery {

        /**
         * Element number, used only in the log line.
         */
        private final String elementCode;
        private final String entity;
        private final String valueField;
        private final QFilter[] filters;

        /**
         * Package-private, so only build in this package creates queries.
         */
        FetchQuery(String elementCode, String entity, String valueField, QFilter[] filters) {
            this.elementCode = elementCode;
            this.entity = entity;
            this.valueField = valueField;
            this.filters = filters;
        }
    }
}
