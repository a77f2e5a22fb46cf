/*
 * Handles element references in their stored formats. It builds and splits the underscore-joined
 * result key, collects the element ids that filter conditions refer to, extracts ${...} markers
 * from formulas and turns a json_tag rule list into one map per rule. A parsed key yields a result
 * holding only the element id, organization and period. Formula parsing resolves element codes
 * through the caller's map from code to element.
 */
package kd.taxc.tctrc.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.StringUtils;
import kd.taxc.tctrc.common.entity.FilterElement;
import kd.taxc.tctrc.common.entity.calculate.ElementCalculateResultDo;
import kd.taxc.tctrc.common.entity.calculate.ElementDependencyElementDo;
import kd.taxc.tctrc.common.enums.ContrastTypeEnum;

/**
 * 要素工具类
 */
public class ElementUtil {

    /**
     * 公式中的要素标记 ${名称|编码}
     */
    private static final Pattern ELEMENT_PATTERN = Pattern.compile("\\$\\{([^}]*)}");

    /**
     * The same separator splits the key in parseElementResultKey, so none of the four parts may
     * contain an underscore; the dates use hyphens and the element id is numeric.
     */
    private static final String KEY_SEPARATOR = "_";

    /**
     * 要素结果的 key：要素id_组织id_开始日期_结束日期，日期为 yyyy-MM-dd
     */
    public static String getElementResultKey(Long elementId, String orgId, Date startDate, Date endDate) {
        // Element 101, org "200" and 2020-01-01 to 2020-03-31 give 101_200_2020-01-01_2020-03-31.
        // The date format drops the time of day.
        return elementId + KEY_SEPARATOR + orgId + KEY_SEPARATOR + DateUtils.format(startDate) + KEY_SEPARATOR
                + DateUtils.format(endDate);
    }

    /**
     * 将 getElementResultKey 的 key 还原为只含要素id、组织id和期间的计算结果
     */
    public static ElementCalculateResultDo parseElementResultKey(String elementResultKey) {
        // Expects exactly the four parts written by getElementResultKey. parts[0] must be numeric
        // and parts[2] and parts[3] must be yyyy-MM-dd, otherwise parsing throws.
        String[] parts = elementResultKey.split(KEY_SEPARATOR);
        return new ElementCalculateResultDo(Long.parseLong(parts[0]), null, null, parts[1],
                DateUtils.stringToDate(parts[2]), DateUtils.stringToDate(parts[3]), null, null, null, null,
                false, false, null);
    }

    /**
     * 条件中引用的要素id：左侧要素，以及对比类型为要素时的对比要素
     */
    public static Set<Long> getFilterElementContainsElementId(List<FilterElement> filterElements) {
        // A Set is used, so an element referenced on both sides or by several conditions appears
        // only once. A null list gives an empty set.
        Set<Long> elementIds = new HashSet<>(16);
        if (filterElements == null) {
            return elementIds;
        }
        for (FilterElement filterElement : filterElements) {
            if (filterElement == null) {
                continue;
            }
            addElementId(elementIds, filterElement.getElement());
            // Comparing from the constant's key keeps a null contrast type from matching. A
            // literal contrast adds no id.
            if (ContrastTypeEnum.CONTRAST_TYPE_ENUM_ELEMENT.getKey().equals(filterElement.getContrasType())
                    && filterElement.getContrastValue() != null) {
                addElementId(elementIds, filterElement.getContrastValue().getElement());
            }
        }
        return elementIds;
    }

    /**
     * 公式中每个 ${名称|编码} 标记的 "名称|编码"
     */
    public static List<String> getFormulaElementInfo(String formula) {
        List<String> result = new ArrayList<>(16);
        if (StringUtils.isEmpty(formula)) {
            return result;
        }
        Matcher matcher = ELEMENT_PATTERN.matcher(formula);
        // Each marker's text runs up to the first closing brace, so "${Sales|S01}/${Cost|C01}"
        // yields "Sales|S01" and "Cost|C01".
        while (matcher.find()) {
            result.add(matcher.group(1));
        }
        return result;
    }

    /**
     * 解析公式中依赖的要素：每个标记的要素id（编码不在启用要素中时为0）、编码和在公式中的位置
     */
    public static List<ElementDependencyElementDo> parseElementDependencyElement(String formula,
            Map<String, DynamicObject> elementCodeKeyMap) {
        List<ElementDependencyElementDo> result = new ArrayList<>(16);
        if (StringUtils.isEmpty(formula)) {
            return result;
        }
        Matcher matcher = ELEMENT_PATTERN.matcher(formula);
        while (matcher.find()) {
            String[] info = matcher.group(1).split("\\|");
            // The code is the part after the bar, or the whole text when the marker has no bar.
            String elementCode = info.length > 1 ? info[1] : info[0];
            DynamicObject element = elementCodeKeyMap.get(elementCode);
            // An unknown code yields id 0 rather than an exception.
            Long elementId = element == null ? 0L : element.getLong("id");
            // start and end span the whole ${...} marker, with end exclusive, so the marker can be
            // cut out or replaced by position.
            result.add(new ElementDependencyElementDo(elementId, elementCode, matcher.start(), matcher.end()));
        }
        return result;
    }

    /**
     * 解析底层要素的取数规则 json_tag（[{"tableid":"..","fieldname":".."}]），每条规则附上组织和取数期间
     *
     * @return 每条规则一个 map：tableidd, fieldname, orgid, startdate, enddate（yyyy-MM-dd）, datasourcedate（无时为空串）
     */
    public static List<Map<String, String>> findNewRule(String jsonTag, String orgId, Date startDate, Date endDate,
            Date dataSourceDate) {
        List<Map<String, String>> result = new ArrayList<>(16);
        if (StringUtils.isEmpty(jsonTag)) {
            return result;
        }
        // Each array entry must be a JSON object. The "tableid" value is stored under the key
        // tableidd.
        JSONArray rules = JSON.parseArray(jsonTag);
        for (int i = 0; i < rules.size(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            Map<String, String> ruleMap = new HashMap<>(8);
            ruleMap.put("tableidd", rule.getString("tableid"));
            ruleMap.put("fieldname", rule.getString("fieldname"));
            ruleMap.put("orgid", orgId);
            // The same organization and period are copied into every rule, formatted as
            // yyyy-MM-dd.
            ruleMap.put("startdate", DateUtils.format(startDate));
            ruleMap.put("enddate", DateUtils.format(endDate));
            ruleMap.put("datasourcedate", dataSourceDate == null ? "" : DateUtils.format(dataSourceDate));
            result.add(ruleMap);
        }
        return result;
    }

    private static void addElementId(Set<Long> elementIds, FilterElement.Element element) {
        if (element != null && !StringUtils.isEmpty(element.getId())) {
            // Ids are numeric text; a non-numeric id throws NumberFormatException.
            elementIds.add(Long.parseLong(element.getId()));
        }
    }
}
