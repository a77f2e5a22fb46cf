/*
 * Turns element calculation results into risk outcomes for numeric risks. The first method asks
 * for one element calculation per risk parameter; once the elements are computed, the second
 * method merges risk results already stored for those elements with the caller's parameters.
 * Stored results are kept only if some element result matches their run org, start date, end date
 * and element id. Each merged parameter then gets the element's formula, the matching element
 * value and its risk definition. The value is offset against a benchmark and checked against the
 * definition's deviation ranges in entry order, and the first match decides level, score and
 * description.
 */
package kd.taxc.tctrc.business.calculate.risk.elementrelated;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.tctrc.business.riskdefinition.RiskDefinitionBusiness;
import kd.taxc.tctrc.business.riskresult.RiskResultBusiness;
import kd.taxc.tctrc.common.element.RiskCalSerivce;
import kd.taxc.tctrc.common.entity.calculate.ElementCalculateResultDo;
import kd.taxc.tctrc.common.entity.calculate.RiskCalculateParamDo;
import kd.taxc.tctrc.common.entity.calculate.RiskCalculateResultDo;
import kd.taxc.tctrc.common.entity.calculate.RiskElementCalculateParamDo;
import kd.taxc.tctrc.common.enums.RiskResultLevelEnum;
import kd.taxc.tctrc.common.enums.RiskTypeEnum;
import kd.taxc.tctrc.common.util.BigDecimalUtil;
import kd.taxc.tctrc.common.util.ElementUtil;

/**
 * @Description 数值类风险计算结果处理
 */
public class NumberRiskCalculateRiskResultServiceImpl implements ElementRelatedCalculateRiskResultService {
    /**
     * Yields at most one element parameter. It carries the element number, the run org id, the
     * window dates and the calculation cycle of the given risk parameter.
     */
    @Override
    public List<RiskElementCalculateParamDo> getRelatedElementCalculateParam(RiskCalculateParamDo riskCalculateParam, Map<Long, DynamicObject> elementIdKeyMap) {
        // 根据要素id 得到要素 如果要素不存在 不计算风险
        DynamicObject element = elementIdKeyMap.get(riskCalculateParam.getElementId());
        if (element == null) {
            return new ArrayList<>(0);
        }

        List<RiskElementCalculateParamDo> riskElementCalculateParams = new ArrayList<>(1);
        riskElementCalculateParams
                .add(new RiskElementCalculateParamDo(
                        element.getString("number"),
                        riskCalculateParam.getRunOrg().getString("id"),
                        riskCalculateParam.getStartDate(),
                        riskCalculateParam.getEndDate(),
                        riskCalculateParam.getRiskCalculateCycle()
                ));

        return riskElementCalculateParams;
    }

    /**
     * 风险结果处理服务
     *
     * @param elementCodeKeyMap       要素编码要素dy
     * @param elementCalculateResultMap 要素id_组织id_开始日期_结束日期 key 要素计算结果dy
     * @param riskCalculateParams     风险计算参数
     * @return 风险计算结果
     */
    @Override
    public List<RiskCalculateResultDo> getRiskCalculateResults(Map<String, DynamicObject> elementCodeKeyMap,
                                                               Map<String, ElementCalculateResultDo> elementCalculateResultMap,
                                                               List<RiskCalculateParamDo> riskCalculateParams) {

        // 要素计算结果
        Collection<ElementCalculateResultDo> elementCalculateResults = elementCalculateResultMap.values();
        // 风险结果 得到要素和组织下风险 并查询符号要素计算结果的风险
        List<DynamicObject> numberRiskResults = RiskResultBusiness.getRiskResultByElementCalculateResult(
                elementCalculateResults,
                RiskTypeEnum.NUMBER.getKey(),
                "id,risk.id,runorg,assignorg,plannumber,startdate,enddate,datestring,risk.element.id,risk.element.number,risk.caltype");
        // 查询的数据进行过滤 根据组织，要素id ，月份相同 这里不可能出现没有匹配到组织下要素的情况 程序错误才会导致出现的问题
        numberRiskResults = numberRiskResults.stream()
                .filter(numberRiskResult -> elementCalculateResults.stream()
                        .anyMatch(calculateResult ->
                                calculateResult.getOrgId().equals(numberRiskResult.getString("runorg.id")) &&
                                        calculateResult.getStartDate().compareTo(numberRiskResult.getDate("startdate")) == 0 &&
                                        calculateResult.getEndDate().compareTo(numberRiskResult.getDate("enddate")) == 0 &&
                                        calculateResult.getElementId().longValue() == numberRiskResult.getLong("risk.element.id")))
                .collect(Collectors.toList());

        // 风险id
        Set<Long> riskIds = new HashSet<>(numberRiskResults.size() + riskCalculateParams.size());
        // 风险结果id
        Set<Long> resultIds = new HashSet<>(numberRiskResults.size());
        // 查询风险定义的偏离范围 并根据结果与偏离范围进行匹配
        numberRiskResults.forEach((riskResult) -> {
            // Both ids come from the filtered stored results: the risk ids are used to load
            // definitions, and the result ids feed the filter on the caller's parameters below.
            riskIds.add(riskResult.getLong("risk.id"));
            resultIds.add(riskResult.getLong("id"));
        });

        // The caller's risk ids join the set so that all needed definitions are loaded in a single
        // query.
        riskIds.addAll(riskCalculateParams.stream().map(param -> param.getRiskId())
                .collect(Collectors.toSet()));

        DynamicObject[] riskObjects = RiskDefinitionBusiness.getRiskByIds("tctrc_risk_definition", riskIds);
        // Keyed by definition id. calculateRiskResult looks up each parameter's definition here
        // and reads its entryentity deviation ranges.
        Map<Long, DynamicObject> riskIdRiskMap = Arrays.stream(riskObjects)
                .collect(Collectors.toMap(riskObject -> riskObject.getLong("id"),
                        riskObject -> riskObject));

        // 构建数值风险计算参数
        List<RiskCalculateParamDo> numberRiskCalculateParams =
                numberRiskResults.stream().map(riskResult -> {
                    // Rebuilds a parameter from the stored result, using the stored record's id as
                    // the result id, so that record is recalculated with its own org, assign org,
                    // plan number and period.
                    RiskCalculateParamDo riskCalculateParam = new RiskCalculateParamDo(
                            riskResult.getString("id"),
                            riskResult.getDynamicObject("runorg"),
                            riskResult.getLong("risk.id"),
                            RiskTypeEnum.NUMBER.getKey(),
                            riskResult.getString("risk.caltype"),
                            riskResult.getDate("startdate"), riskResult.getDate("enddate"),
                            riskResult.getDynamicObject("assignorg"),
                            riskResult.getString("plannumber"));
                    // Element id and code are set separately because calculateRiskResult needs the
                    // code to find the element and the id to build the element result key.
                    riskCalculateParam.setElementId(riskResult.getLong("risk.element.id"));
                    riskCalculateParam.setElementCode(riskResult.getString("risk.element.number"));
                    riskCalculateParam.setDateString(riskResult.getString("datestring"));

                    return riskCalculateParam;
                }).collect(Collectors.toList());

        // The caller's parameters go after the rebuilt ones. Since calculateRiskResult keeps only
        // the first parameter per result id, a rebuilt stored result takes precedence when the ids
        // coincide.
        numberRiskCalculateParams.addAll(riskCalculateParams.stream()
                .filter(param -> !resultIds.contains(param.getResultId()))
                .collect(Collectors.toList()));

        return calculateRiskResult(elementCodeKeyMap, numberRiskCalculateParams, elementCalculateResultMap,
                riskIdRiskMap);
    }

    /**
     * 计算风险计算结果
     *
     * @param elementCodeKeyMap          要素编码要素dy
     * @param numberRiskCalculateParams 数值风险计算参数
     * @param elementCalculateResultMap  要素计算结果
     * @param riskIdRiskMap              风险定义
     * @return 风险计算结果
     */
    private List<RiskCalculateResultDo> calculateRiskResult(Map<String, DynamicObject> elementCodeKeyMap,
                                                                        List<RiskCalculateParamDo> numberRiskCalculateParams,
                                                                        Map<String, ElementCalculateResultDo> elementCalculateResultMap,
                                                                        Map<Long, DynamicObject> riskIdRiskMap) {
        List<RiskCalculateResultDo> riskCalculateResults = new ArrayList<>(numberRiskCalculateParams.size());
        Set<String> resultIds = new HashSet<>(numberRiskCalculateParams.size());
        // Each parameter yields at most one result. A parameter is dropped when its element code
        // is not in the map or no element result exists for its key.
        for (RiskCalculateParamDo riskParam : numberRiskCalculateParams) {
            if (resultIds.contains(riskParam.getResultId())) {
                continue;
            }
            // The id is marked as seen before any of the skips below, so a later parameter with
            // the same result id is ignored even when this one produced nothing.
            resultIds.add(riskParam.getResultId());
            // 根据要素编码 要素id 月份 查询要素计算结果
            RiskCalculateResultDo riskCalculateResult = new RiskCalculateResultDo();
            riskCalculateResult.setResultId(riskParam.getResultId());
            riskCalculateResult.setRunOrg(riskParam.getRunOrg());
            riskCalculateResult.setAssignOrg(riskParam.getAssignOrg());

            riskCalculateResult.setPlanNumber(riskParam.getPlanNumber());
            riskCalculateResult.setStartDate(riskParam.getStartDate());
            riskCalculateResult.setEndDate(riskParam.getEndDate());
            riskCalculateResult.setDateString(riskParam.getDateString());

            // 从要素计算色总结果 得到要素公式 取运行组织
            DynamicObject element = elementCodeKeyMap.get(riskParam.getElementCode());
            if (element == null) {
                continue;
            }

            String formula;
            // A bottom element has no formula of its own, so a single reference is built from its
            // name and number; for example, name Sales and number S01 give ${Sales|S01}.
            if (element.getBoolean("bottom")) {
                formula = "${" + element.getString("name") + "|" + element.getString("number") + "}";
            } else {
                formula = element.getString("formula");
            }

            riskCalculateResult.setJson(formula);

            // 从要素计算结果中取 要素id_组织id_开始日期_结束日期对应的计算结果 空字段 除零错误  结果
            ElementCalculateResultDo elementCalculateResult = elementCalculateResultMap.get(
                    ElementUtil.getElementResultKey(riskParam.getElementId(),
                            riskParam.getRunOrg().getString("id"), riskParam.getStartDate(), riskParam.getEndDate()));

            // A missing element value for this element, run org and period means no risk result at
            // all, not an error result.
            if (elementCalculateResult == null) {
                continue;
            }

            riskCalculateResult.setEmptyField(elementCalculateResult.getEmptyField());
            riskCalculateResult.setDenominatorZero(elementCalculateResult.getDenominatorZero());
            // The value stays a string here; getOffsetResult parses it again for each deviation
            // range.
            riskCalculateResult.setResult(elementCalculateResult.getValue());

            // 设置风险及范围(风险替换规则)
            DynamicObject riskObject = riskIdRiskMap.get(riskParam.getRiskId());
            riskCalculateResult.setRiskObject(riskObject);
            // 判断空字段 除零标识
            if (!riskCalculateResult.getEmptyField() && !riskCalculateResult.getDenominatorZero()) {
                // 匹配偏离范围
                DynamicObjectCollection deviationRanges = riskObject.getDynamicObjectCollection("entryentity");
                // Ranges are matched only when the value is usable. If no range matches, the
                // outcome is the non-risk level with an empty score and description.
                DynamicObject deviationRange = getNumberRiskMatchRiskDeviationRange(deviationRanges, riskCalculateResult.getResult());
                if (deviationRange == null) {
                    riskCalculateResult.setRiskLevel(RiskResultLevelEnum.NON_RISK.getCode());
                    riskCalculateResult.setRiskScore("");
                    riskCalculateResult.setRiskDesc("");
                } else {
                    riskCalculateResult.setRiskLevel(deviationRange.getString("rlevel.id"));
                    riskCalculateResult.setRiskScore(deviationRange.getString("riskscore"));
                    riskCalculateResult.setRiskDesc(deviationRange.getString("explain"));
                }
                riskCalculateResults.add(riskCalculateResult);
                // Skips the error branch below.
                continue;
            }
            // 计算异常风险结果 不匹配
            riskCalculateResult.setRiskLevel(RiskResultLevelEnum.CALCULATE_ERROR.getCode());
            riskCalculateResult.setRiskScore("");
            riskCalculateResults.add(riskCalculateResult);
        }
        return riskCalculateResults;
    }

    /**
     * 风险事件匹配风险偏离范围
     *
     * @param deviationRanges 偏离范围 包含偏离范围 风险等级  风险定义风险得分 风险解释
     * @param riskResult      风险事件结果
     */
    private DynamicObject getNumberRiskMatchRiskDeviationRange(DynamicObjectCollection deviationRanges, String riskResult) {

        // Ranges are tried in collection order and the first one containing the offset wins, so
        // overlapping ranges resolve to the earlier entry. Each range has its own benchmark, so
        // the offset is recomputed for every range.
        for (DynamicObject deviationRange : deviationRanges) {
            // 偏离值类型，计算结果分别与风险规则设定的区间中的最大值和最小值进行比较
            // 获取风险偏离规则
            String offsetType = deviationRange.getString("offset");
            // 获取基准类型
            String benchMarking = deviationRange.getString("benchmarking1");
            // 基准值
            double bmValue = deviationRange.getBigDecimal("bmvalue1").doubleValue();

            // 计算偏离值 根据基准类型和偏离值类型计算
            double offsetResult = getOffsetResult(riskResult, offsetType, benchMarking, bmValue);

            // 结果与偏离范围比较 是否属于 返回
            if (analyzeIsRisk(deviationRange, offsetResult)) {
                return deviationRange;
            }
        }
        // Returning null tells calculateRiskResult that the value lies in no range.
        return null;
    }

    /**
     * Computes the offset of the raw result from a range's benchmark value, rounded to 4 places
     * through BigDecimalUtil.setScale.
     */
    private double getOffsetResult(String riskResult, String offsetType, String benchMarking, double bmValue) {
        // The literal text null, in any case, counts as 0; any other text must parse as a double.
        Double risk = "null".equalsIgnoreCase(riskResult) ? 0d : Double.parseDouble(riskResult);
        // Only benchmark type 1 yields an offset: offset type 1 is the difference and type 2 the
        // percentage of the benchmark. For example, result 12.5 with benchmark 10 gives 2.5 or
        // 25.0.
        if ("1".equals(benchMarking)) {
            if ("1".equals(offsetType)) {
                return BigDecimalUtil.setScale(risk - bmValue, 4).doubleValue();
            } else if ("2".equals(offsetType)) {
                return BigDecimalUtil.setScale((risk - bmValue) / bmValue * 100, 4).doubleValue();
            }
        }
        // Any other benchmark or offset type gives an offset of 0.
        return BigDecimalUtil.setScale(BigDecimal.ZERO, 4).doubleValue();
    }

    /**
     * 结果与偏离范围比较 是否属于
     *
     * @param deviationRange 风险偏离范围
     * @param offsetResult    计算结果
     * @return true 属于 false 不属于
     */
    private boolean analyzeIsRisk(DynamicObject deviationRange, double offsetResult) {
        // 左边边界
        String minBorder = deviationRange.getString("minborder");
        // 左侧区间范围值，取值规则同“计算公式编辑器”中“检验值”的规则
        String rangeMinString = deviationRange.getString("range");
        // Range texts become numbers through RiskCalSerivce.getRangeBigDecimal. The infinity signs
        // are handled by the string checks below, not by this number.
        double rangeMin = RiskCalSerivce.getRangeBigDecimal(rangeMinString).doubleValue();
        // 右侧边界
        String maxBorder = deviationRange.getString("maxborder");
        // 右侧区间范围值，取值规则同“计算公式编辑器”中“检验值”的规则
        String rangeMaxString = deviationRange.getString("rangemax");
        double rangeMax = RiskCalSerivce.getRangeBigDecimal(rangeMaxString).doubleValue();
        // 比较 偏离范围 根据边界 左侧区间范围值  右侧区间范围值  是否属于包含取值范围根据边界范围确认 范围值-∞和+∞ 时  范围值-∞时min为负无穷大，+∞时max为正无穷大
        // 属于判断：数值比较，根据界限取值范围判断，min < 风险事件值 < max min<= 风险事件值 < max
        // 根据界限取值范围判断，min < 风险事件值 <= max min<= 风险事件值 <= max
        // 风险事件值与阈值的计算结果是否属于阈值范围内
        boolean isLargerThanMinRange = "-∞".equals(rangeMinString) || (offsetResult > rangeMin && "1".equals(minBorder)) || (offsetResult >= rangeMin && "2".equals(minBorder));
        // Border code 1 excludes the bound and 2 includes it; any other code makes that side fail
        // unless its range text is the infinity sign. For example, range 0 to 10 with min border 2
        // and max border 1 accepts 0 and 9.99 but not 10.
        boolean isLessThanMaxRange = "+∞".equals(rangeMaxString) || (offsetResult < rangeMax && "1".equals(maxBorder)) || (offsetResult <= rangeMax && "2".equals(maxBorder));
        // Both sides must hold for the range to match.
        return isLargerThanMinRange && isLessThanMaxRange;
    }
}
