/*
 * Turns a JSON rule array into one QFilter by joining one condition per rule with and.
 */
package kd.taxc.tctrc.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

/**
 * 由规则构造过滤条件
 */
public class FilterBuilderUtils {

    /**
     * 规则为 JSON 数组 [{"field":"..","operator":"=","value":".."}]，各条件以 and 连接。
     *
     * @param rules  规则
     * @param entity 规则字段所属实体，字段路径相对于该实体
     * @return 过滤条件；规则为空时为 null，即不限制（查询时跳过 null 条件）
     */
    public static QFilter buildFilter(String rules, String entity) {
        if (EmptyCheckUtils.isEmpty(rules)) {
            return null;
        }
        JSONArray ruleArray = JSON.parseArray(rules);
        QFilter filter = null;
        for (int i = 0; i < ruleArray.size(); i++) {
            JSONObject rule = ruleArray.getJSONObject(i);
            // The value is passed on as parsed, so JSON 1 arrives as a number and "1" arrives as
            // text.
            QFilter ruleFilter = new QFilter(rule.getString("field"), rule.getString("operator"), rule.get("value"));
            // Rules a = 1 and b > 2 give a=1 and b>2. An empty array "[]" skips the loop and also
            // returns null.
            filter = filter == null ? ruleFilter : filter.and(ruleFilter);
        }
        return filter;
    }
}
