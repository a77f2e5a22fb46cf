/*
 * Recomputes comparison (VERIFY) risk results once element values have been calculated.
 * getRiskCalculateResults finds stored VERIFY results whose run org, period and condition JSON
 * involve any freshly calculated element, rebuilds a calculation parameter from each, appends the
 * caller's own parameters and passes all of them to calculateRiskResult. That method loads any
 * element values not held in memory from the database. It evaluates each condition row of a risk
 * as a boolean formula via CalculateService.check and produces one RiskCalculateResultDo with
 * drill-down records per result id. getRelatedElementCalculateParam goes the other way, turning a
 * risk's filter elements into element calculation parameters for its run org and period.
 */
package kd.taxc.tctrc.business.calculate.risk.elementrelated;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tctrc.business.element.ElementResultBusiness;
import kd.taxc.tctrc.business.riskdefinition.RiskDefinitionBusiness;
import kd.taxc.tctrc.business.riskresult.RiskResultBusiness;
import kd.taxc.tctrc.common.cal.CalculateService;
import kd.taxc.tctrc.common.entity.FilterElement;
import kd.taxc.tctrc.common.entity.calculate.ElementCalculateResultDo;
import kd.taxc.tctrc.common.entity.calculate.RiskCalculateParamDo;
import kd.taxc.tctrc.common.entity.calculate.RiskCalculateResultDo;
import kd.taxc.tctrc.common.entity.calculate.RiskElementCalculateParamDo;
import kd.taxc.tctrc.common.enums.ContrastTypeEnum;
import kd.taxc.tctrc.common.enums.RiskResultLevelEnum;
import kd.taxc.tctrc.common.enums.RiskTypeEnum;
import kd.taxc.tctrc.common.util.ElementUtil;
import kd.taxc.tctrc.common.util.TemplateUtils;

import org.apache.commons.lang3.StringUtils;

public class CompareRiskCalculateRiskResultServiceImpl implements ElementRelatedCalculateRiskResultService{

    @Override
    public List<RiskElementCalculateParamDo> getRelatedElementCalculateParam(RiskCalculateParamDo riskCalculateParam, Map<Long, DynamicObject> elementIdKeyMap) {
        // Each distinct element id named in the risk's filter elements yields one parameter
        // carrying that element's number plus the risk's run org id, start and end dates and
        // cycle; ids missing from elementIdKeyMap are skipped, so the list can be shorter than the
        // id set.
        Set<Long> elementIds = ElementUtil.getFilterElementContainsElementId(riskCalculateParam.getFilterElements());
        List<RiskElementCalculateParamDo> riskElementCalculateParams = new ArrayList<>(elementIds.size());
        DynamicObject element;
        for (Long elementId : elementIds) {
            element = elementIdKeyMap.get(elementId);
            if(element == null){
                continue;
            }
            riskElementCalculateParams.add(new RiskElementCalculateParamDo(element.getString("number"), riskCalculateParam.getRunOrg().getString("id"), riskCalculateParam.getStartDate(),
                    riskCalculateParam.getEndDate(), riskCalculateParam.getRiskCalculateCycle()));
        }
        return riskElementCalculateParams;
    }

    /**
     * 计算对比类型的风险结果
     * @param elementCodeKeyMap
     * @param elementCalculateResultMap
     * @param riskCalculateParams
     * @return
     */
    @Override
    public List<RiskCalculateResultDo> getRiskCalculateResults(Map<String, DynamicObject> elementCodeKeyMap,
                                                               Map<String, ElementCalculateResultDo> elementCalculateResultMap,
                                                               List<RiskCalculateParamDo> riskCalculateParams) {


        Collection<ElementCalculateResultDo> elementCalculateResults = elementCalculateResultMap.values();
        // Loads stored VERIFY results linked to the calculated elements, fetching only the header
        // fields, the risk's condition JSON rows and its calculation type that are read below.
        List<DynamicObject> compareRiskResults = RiskResultBusiness.getRiskResultByElementCalculateResult(elementCalculateResults, RiskTypeEnum.VERIFY.getKey(), "id,risk.id,runorg,assignorg,plannumber,startdate,enddate,datestring,risk.entryentity1.json_tag,risk.caltype");
        // A stored result is kept only when some calculated element has the same run org id and
        // exactly equal start and end dates, and that element's id text occurs inside one of the
        // risk's json_tag strings (a substring test on the JSON, not a parsed comparison). Rows
        // are grouped by result id because each condition row of the risk arrives as a separate
        // row.
        Map<String, List<DynamicObject>> compareRiskResultMap = compareRiskResults.stream()
                .filter(p -> elementCalculateResults.stream()
                        .anyMatch(p1 -> p1.getOrgId().equals(p.getString("runorg.id"))
                                && p1.getStartDate().compareTo(p.getDate("startdate")) == 0
                                && p1.getEndDate().compareTo(p.getDate("enddate")) == 0
                                && p.getDynamicObjectCollection("risk.entryentity1").stream()
                                .anyMatch(p2 -> p2.getString("json_tag").contains(p1.getElementId().toString())))).collect(Collectors.groupingBy(k -> k.getString("id")));

        Set<Long> riskIds = new HashSet<>(compareRiskResultMap.size() + riskCalculateParams.size());
        Set<String> resultIds = new HashSet<>(compareRiskResultMap.size());
        // 将对比数据的风险点id和结果原id取出
        for (Map.Entry<String, List<DynamicObject>> compareRiskResultEntry : compareRiskResultMap.entrySet()) {
            // All rows in a group share the header fields, so the first row supplies the risk id.
            riskIds.add(compareRiskResultEntry.getValue().get(0).getLong("risk.id"));
            resultIds.add(compareRiskResultEntry.getKey());
        }
        // 将计算表传过来的风险点id添加
        riskIds.addAll(riskCalculateParams.stream().map(RiskCalculateParamDo::getRiskId).collect(Collectors.toSet()));
        DynamicObject[] riskObjects = RiskDefinitionBusiness.getRiskByIds("tctrc_risk_definition", riskIds);
        // Definitions are keyed by id; riskIds is a set, so each id is requested once.
        Map<Long, DynamicObject> riskIdRiskMap = Arrays.stream(riskObjects).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        // 将对比数据组装成参数集合
        List<RiskCalculateParamDo> compareRiskCalculateParams = compareRiskResultMap.entrySet().stream().map(p -> {
            // The first row supplies the header values, while the filter elements of every row's
            // json_tag are concatenated, so the parameter references every element the stored
            // result depends on.
            DynamicObject compareRiskResult = p.getValue().get(0);
            RiskCalculateParamDo riskCalculateParam = new RiskCalculateParamDo(compareRiskResult.getString("id"), compareRiskResult.getDynamicObject("runorg"), compareRiskResult.getLong("risk.id"),
                    RiskTypeEnum.VERIFY.getKey(), compareRiskResult.getString("risk.caltype"), compareRiskResult.getDate("startdate"), compareRiskResult.getDate("enddate"),
                    compareRiskResult.getDynamicObject("assignorg"), compareRiskResult.getString("plannumber"));
            List<FilterElement> filterElements = new ArrayList<>(16);
            p.getValue().forEach(p1 -> {
                DynamicObjectCollection entryEntities = p1.getDynamicObjectCollection("risk.entryentity1");
                entryEntities.forEach(entryEntity -> filterElements.addAll(SerializationUtils.fromJsonStringToList(entryEntity.getString("json_tag"), FilterElement.class)));
            });
            riskCalculateParam.setFilterElements(filterElements);
            // The stored datestring is carried over so the recomputed result keeps it unchanged.
            riskCalculateParam.setDateString(compareRiskResult.getString("datestring"));
            return riskCalculateParam;
        }).collect(Collectors.toList());
        // Caller parameters whose result id matches a stored result are dropped. For example, if
        // result R1 is both stored and passed in, only the parameter rebuilt from the database is
        // used. Stored-result parameters come first in the list.
        compareRiskCalculateParams.addAll(riskCalculateParams.stream().filter(p -> !resultIds.contains(p.getResultId())).collect(Collectors.toList()));

        return calculateRiskResult(compareRiskCalculateParams, elementCalculateResultMap, riskIdRiskMap);
    }


    private List<RiskCalculateResultDo> calculateRiskResult(List<RiskCalculateParamDo> compareRiskCalculateParams, Map<String, ElementCalculateResultDo> elementCalculateResultMap, Map<Long, DynamicObject> riskIdRiskMap){
        // getDbElementResult fills this set as a side effect, and the definition query below reads
        // it, so the two calls must stay in this order.
        Set<Long> riskIds = new HashSet<>();
        // 获取风险计算所属上下游要素数据库中的数据
        Map<String, DynamicObject> elementResultMap = getDbElementResult(compareRiskCalculateParams, elementCalculateResultMap, riskIds);

        // 将对应的风险规则查出来
        DynamicObjectCollection risks = RiskDefinitionBusiness.queryRiskByIds(RiskTypeEnum.VERIFY.getFormid(), riskIds, "id,risklevel,variableids,caltype,suggestion,entryentity.exist as exist," +
                "entryentity.title as title,entryentity.text as text, entryentity.json_tag as json,risklevelentryentity.rlevel as rlevel,"+
                "risklevelentryentity.riskscore as riskscore");
        // Flattened definition rows (one per condition entry and level entry) are grouped by risk
        // id, and each group passes through RiskDefinitionBusiness.getRiskLevelRows before use.
        Map<Long, List<DynamicObject>> riskMap = risks.stream().collect(Collectors.groupingBy(k -> k.getLong("id"),
                Collectors.collectingAndThen(Collectors.toList(), RiskDefinitionBusiness::getRiskLevelRows)));

        // 将风险与要素匹配，找出需要计算的风险计算任务
        List<RiskCalculateResultDo> result = new ArrayList<>(compareRiskCalculateParams.size());
        // The first parameter seen for a result id wins; later parameters with the same id produce
        // no second result.
        Set<String> resultIds = new HashSet<>(compareRiskCalculateParams.size());
        StringBuilder riskJsonBuilder;
        List<String> elementResultIds;
        boolean isMatchCondition;
        Boolean isRisk;
        for (RiskCalculateParamDo riskParam : compareRiskCalculateParams) {
            if(resultIds.contains(riskParam.getResultId())){
                continue;
            }
            resultIds.add(riskParam.getResultId());
            List<DynamicObject> riskEntities = riskMap.get(riskParam.getRiskId());
            RiskCalculateResultDo riskCalculateResult = new RiskCalculateResultDo();
            riskCalculateResult.setRiskObject(riskIdRiskMap.get(riskParam.getRiskId()));
            riskCalculateResult.setResultId(riskParam.getResultId());
            riskCalculateResult.setRunOrg(riskParam.getRunOrg());
            riskCalculateResult.setAssignOrg(riskParam.getAssignOrg());
            riskCalculateResult.setPlanNumber(riskParam.getPlanNumber());
            riskCalculateResult.setStartDate(riskParam.getStartDate());
            riskCalculateResult.setEndDate(riskParam.getEndDate());
            riskCalculateResult.setDateString(riskParam.getDateString());
            // A risk with no definition rows is reported as non-risk, with no drill-down records.
            if(CollectionUtils.isEmpty(riskEntities)){
                setNonRiskFieldValue(riskCalculateResult);
                result.add(riskCalculateResult);
                continue;
            }
            List<DynamicObject> resultRecords = new ArrayList<>(riskEntities.size());
            riskCalculateResult.setResultRecords(resultRecords);
            // One builder is shared by all condition rows of this risk, so the explanatory text of
            // every row accumulates in it.
            riskJsonBuilder = new StringBuilder();
            isRisk = null;
            for (DynamicObject riskEntity : riskEntities) {
                elementResultIds = new ArrayList<>(16);
                // elementResultIds receives the ids of the element results this row read; they are
                // stored comma-joined as the record's fieldid.
                String compareItemFormula = parseCompareItemFormula(riskParam, riskEntity, riskJsonBuilder, elementCalculateResultMap, elementResultMap, elementResultIds);
                isMatchCondition = CalculateService.check(compareItemFormula);
                String exist = riskEntity.getString("exist");
                // An empty exist flag is treated as "1", meaning the condition must hold.
                if(StringUtils.isEmpty(exist)) {
                    exist = "1";
                }
                // Once any row evaluates to false, isRisk stays false, so a risk needs every row
                // to pass. A row passes when exist is "1" and the condition is true, or exist is
                // "0" and it is false. For example, rows (exist 1, true) and (exist 0, true) give
                // true, then false, so the result is no risk.
                if(!Boolean.FALSE.equals(isRisk)) {
                    isRisk = ("1".equals(exist) && isMatchCondition) || ("0".equals(exist) && !isMatchCondition);
                }
                DynamicObject resultRecord = createNewResultRecordObject(riskParam.getResultId(), riskEntity, exist);
                resultRecord.set("fieldid", String.join(",", elementResultIds));
                resultRecords.add(resultRecord);
            }
            if(null == isRisk) {
                isRisk = false;
            }
            // Every record gets the combined flag, not the outcome of its own row.
            for (DynamicObject resultRecord : resultRecords) {
                resultRecord.set("isrisk", isRisk);
            }
            // Level and suggestion are header values, and every row carries the score of the risk's
            // level, so the first row stands for the risk.
            setRiskCalculateResultDoFieldValue(riskCalculateResult, riskEntities.get(0), isRisk, riskJsonBuilder);
            result.add(riskCalculateResult);
        }

        return result;
    }

    /**
     * 获取对比风险计算所属的上下游要素数据库中的数据
     * @param riskParams
     * @param elementCalculateResultMap
     * @return
     */
    private Map<String, DynamicObject> getDbElementResult(List<RiskCalculateParamDo> riskParams, Map<String, ElementCalculateResultDo> elementCalculateResultMap, Set<Long> riskIds){
        // Collects the element-result keys (element id, run org id, start and end dates) that
        // every parameter needs, adding each parameter's risk id to the caller's riskIds on the
        // way.
        Set<String> dbElementResultKey = new HashSet<>(16);
        for (RiskCalculateParamDo riskParam : riskParams) {
            riskIds.add(riskParam.getRiskId());
            Set<Long> elementIds = ElementUtil.getFilterElementContainsElementId(riskParam.getFilterElements());
            for (Long elementId : elementIds) {
                String elementResultKey = ElementUtil.getElementResultKey(elementId, riskParam.getRunOrg().getString("id"),
                        riskParam.getStartDate(), riskParam.getEndDate());
                // Keys already calculated in this run are not reloaded, so in-memory values always
                // take precedence over stored ones.
                if(!elementCalculateResultMap.containsKey(elementResultKey)) {
                    dbElementResultKey.add(elementResultKey);
                }
            }
        }
        List<ElementCalculateResultDo> elementCalculateResults = new ArrayList<>(dbElementResultKey.size());
        // Each missing key is parsed back into element, org and dates so it can serve as a query
        // condition.
        dbElementResultKey.forEach(p -> elementCalculateResults.add(ElementUtil.parseElementResultKey(p)));
        // 获取数据库中的上下游要素
        List<DynamicObject> elementResults = ElementResultBusiness.queryElementResult(elementCalculateResults, "0",
                "id,elementdef as elementid,org,startdata as startdate,enddata as enddate,value,name");
        // Rows are keyed with the same key format that parseCompareItemFormula looks up.
        // Collectors.toMap throws IllegalStateException if two rows produce the same key.
        return elementResults.stream().collect(Collectors.toMap(k -> ElementUtil.getElementResultKey(k.getLong("elementid"), k.getString("org"), k.getDate("startdate"), k.getDate("enddate")), v -> v));
    }

    private void setNonRiskFieldValue(RiskCalculateResultDo riskCalculateResult){
        // Used both when a risk has no definition rows and when its conditions do not flag a risk;
        // score and description are cleared to empty strings.
        riskCalculateResult.setRiskLevel(RiskResultLevelEnum.NON_RISK.getCode());
        riskCalculateResult.setRiskScore("");
        riskCalculateResult.setRiskDesc("");
    }

    private void setRiskCalculateResultDoFieldValue(RiskCalculateResultDo riskCalculateResult, DynamicObject riskEntity,
                                                    boolean isRisk, StringBuilder riskJsonBuilder){
        // The result field holds the text "true" or "false".
        riskCalculateResult.setEmptyField(false);
        riskCalculateResult.setDenominatorZero(false);
        riskCalculateResult.setResult(String.valueOf(isRisk));
        if(isRisk) {
            riskCalculateResult.setRiskLevel(riskEntity.getString("risklevel"));
            riskCalculateResult.setRiskScore(riskEntity.getString("riskscore"));
            riskCalculateResult.setRiskDesc(riskEntity.getString("suggestion"));
            // Drops the last character, the raw operator that getCompareItemFormula appends after
            // the final condition. For example, "X>50&Y<10&" becomes "X>50&Y<10". The JSON text is
            // only set when a risk is found.
            riskCalculateResult.setJson(riskJsonBuilder.substring(0, riskJsonBuilder.length() - 1));
        } else{
            setNonRiskFieldValue(riskCalculateResult);
        }
    }

    /**
     * 根据风险详情配置数据动态创建结果下钻动态对象
     * @param resultId
     * @param riskEntity
     * @return
     */
    private DynamicObject createNewResultRecordObject(String resultId, DynamicObject riskEntity, String exist){
        // Creates a drill-down record from one condition row; isrisk and fieldid are left for the
        // caller, which sets them after all rows are evaluated.
        DynamicObject resultRecord = BusinessDataServiceHelper.newDynamicObject("tctrc_result_records");
        resultRecord.set("resultid", resultId);
        resultRecord.set("title", riskEntity.getString("title"));
        resultRecord.set("text", riskEntity.getString("text"));
        resultRecord.set("exist", exist);
        resultRecord.set("json_tag", riskEntity.getString("json"));
        return resultRecord;
    }

    private String parseCompareItemFormula(RiskCalculateParamDo riskParam, DynamicObject riskEntity,
                                           StringBuilder riskJsonBuilder, Map<String, ElementCalculateResultDo> elementCalculateResultMap,
                                           Map<String, DynamicObject> elementResultMap, List<String> elementResultIds){
        // 将风险条件转换成具体公式
        // 解析风险条件json
        List<FilterElement> filterElements =
                SerializationUtils.fromJsonStringToList(riskEntity.getString("json"),
                        FilterElement.class);
        // The condition rows name elements by id; each one is resolved to a value for the formula
        // and a display text for the explanation.
        Set<Long> elementIds = ElementUtil.getFilterElementContainsElementId(filterElements);
        Map<Long, String> elementIdValueMap = new HashMap<>(16);
        String value;
        String elementResultKey;
        String elementName;
        ElementCalculateResultDo elementCalculateResult;
        Map<Long, String> riskJsonElementIdValueMap = new HashMap<>(16);
        // 获取条件对应的值
        for (Long elementId : elementIds) {
            elementResultKey = ElementUtil.getElementResultKey(elementId, riskParam.getRunOrg().getString("id"),
                    riskParam.getStartDate(), riskParam.getEndDate());
            // A value calculated in this run is preferred; otherwise the database row from
            // getDbElementResult is used, and the id of whichever source supplied the value is
            // recorded.
            elementCalculateResult = elementCalculateResultMap.get(elementResultKey);
            value = null;
            elementName = "";
            if(elementCalculateResult != null) {
                value = elementCalculateResult.getValue();
                elementName = elementCalculateResult.getElementName();
                elementResultIds.add(elementCalculateResult.getElementResultId());
            } else if(elementResultMap.containsKey(elementResultKey)){
                DynamicObject elementResult = elementResultMap.get(elementResultKey);
                value = elementResult.getString("value");
                elementName = elementResult.getString("name");
                elementResultIds.add(elementResult.getString("id"));
            }
            // An element with no value anywhere counts as 0 and is displayed by its id, so the
            // formula can still be evaluated; no result id is recorded for it.
            if(value == null) {
                value = "0";
                elementName = elementId.toString();
            }
            // A stored value that is the literal text "null" is also treated as 0.
            value = "null".equals(value) ? "0" : value;
            elementIdValueMap.put(elementId, value);
            // The display text wraps the element name and its value, formatted by
            // TemplateUtils.formatMicrometer, in bracket characters for the risk explanation.
            riskJsonElementIdValueMap.put(elementId, "\u3010" + elementName + "\uff08" + TemplateUtils.formatMicrometer(value) +
                    "\uff09\u3011");
        }

        return getCompareItemFormula(elementIdValueMap, riskJsonElementIdValueMap, filterElements, riskJsonBuilder);
    }

    /**
     * 拼接对比条件对应的公式
     * @param elementIdValueMap 要素id对应的要素值
     * @param filterElements 对比公式条件
     * @return
     */
    private String getCompareItemFormula(Map<Long, String> elementIdValueMap, Map<Long, String> riskJsonElementIdValueMap, List<FilterElement> filterElements, StringBuilder riskJsonBuilder){
        StringBuilder compareItemFormula = new StringBuilder();
        // A null condition list yields an empty formula.
        if(filterElements == null) {
            return compareItemFormula.toString();
        }
        // Maps the single-character operators in the conditions to the Java-style operators that
        // the formula checked by CalculateService uses; the explanation text keeps the raw
        // character.
        Map<String, String> operatorMap = new HashMap<>(2);
        operatorMap.put("&", "&&");
        operatorMap.put("|", "||");

        for (FilterElement filterElement : filterElements) {
            if(filterElement == null) {
                continue;
            }
            // Each filter element contributes left bracket, left value, condition, right value,
            // right bracket and operator. For example, A=100 ">" input 50 "&", then B=20 "<"
            // element A "|", gives "100>50&&20<100||".
            compareItemFormula.append(filterElement.getBracketLeft());
            riskJsonBuilder.append(filterElement.getBracketLeft());


            if(filterElement.getElement() != null && StringUtils.isNotEmpty(filterElement.getElement().getId())){
                long elementId = Long.parseLong(filterElement.getElement().getId());

                compareItemFormula.append(elementIdValueMap.get(elementId));

                riskJsonBuilder.append(riskJsonElementIdValueMap.get(elementId));
            }
            compareItemFormula.append(filterElement.getCondition());
            riskJsonBuilder.append(filterElement.getCondition());
            // When the contrast type is an element, the right side is that element's value;
            // otherwise it is the literal input text.
            if(filterElement.getContrasType().equals(ContrastTypeEnum.CONTRAST_TYPE_ENUM_ELEMENT.getKey())){
                long elementId = Long.parseLong(filterElement.getContrastValue().getElement().getId());

                compareItemFormula.append(elementIdValueMap.get(elementId));

                riskJsonBuilder.append(riskJsonElementIdValueMap.get(elementId));
            }else {
                compareItemFormula.append(filterElement.getContrastValue().getInput());
                riskJsonBuilder.append(filterElement.getContrastValue().getInput());
            }
            compareItemFormula.append(filterElement.getBracketRight());
            riskJsonBuilder.append(filterElement.getBracketRight());
            compareItemFormula.append(operatorMap.get(filterElement.getOperator()));
            riskJsonBuilder.append(filterElement.getOperator());
        }

        // Drops the two characters of the operator appended after the last condition, turning
        // "100>50&&20<100||" into "100>50&&20<100".
        return compareItemFormula.substring(0, compareItemFormula.length() - 2);
    }

}
