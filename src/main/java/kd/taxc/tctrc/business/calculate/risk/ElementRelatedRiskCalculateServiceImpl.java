/*
 * Computes warning results for the element-related risk types in three steps. First it collects
 * the element calculation parameters each warning needs. Then it computes all those elements in
 * one batch. Finally it hands the element results to a result service for each type. The nested
 * enum ties each supported risk type code to the single service instance that both builds that
 * type's element parameters and turns element results into warning results. A parameter whose risk
 * type has no enum entry adds no element parameters and produces no result.
 */
package kd.taxc.tctrc.business.calculate.risk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tctrc.business.calculate.risk.elementrelated.CompareRiskCalculateRiskResultServiceImpl;
import kd.taxc.tctrc.business.calculate.risk.elementrelated.ElementRelatedCalculateRiskResultService;
import kd.taxc.tctrc.business.calculate.risk.elementrelated.NumberRiskCalculateRiskResultServiceImpl;
import kd.taxc.tctrc.business.calculate.risk.elementrelated.RiskElementCalculateService;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.entity.calculate.ElementCalculateResultDo;
import kd.taxc.tctrc.common.entity.calculate.RiskCalculateParamDo;
import kd.taxc.tctrc.common.entity.calculate.RiskCalculateResultDo;
import kd.taxc.tctrc.common.entity.calculate.RiskElementCalculateParamDo;
import kd.taxc.tctrc.common.enums.RiskTypeEnum;
import kd.taxc.tctrc.common.util.ElementUtil;

/**
 * 与要素相关的风险预警计算结果实现
 */
public class ElementRelatedRiskCalculateServiceImpl implements RiskCalculateService {
    @Override
    public List<RiskCalculateResultDo> calculateRiskResult(List<RiskCalculateParamDo> riskCalculateParams) {
        //查询所有要素信息
        Map<String, DynamicObject> elementCodeKeyMap = ElementSqlService.queryAllEnableEleInfoMap();
        // Re-keys the enabled elements by id for the per-type services; toMap throws
        // IllegalStateException if two elements share an id.
        Map<Long, DynamicObject> elementIdKeyMap = elementCodeKeyMap.values().stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        //获取预警要素计算参数
        List<RiskElementCalculateParamDo> riskElementCalculateParams = new ArrayList<>(16);
        for (RiskCalculateParamDo riskCalculateParam : riskCalculateParams) {
            // Null means the risk type is not element-related, so the parameter contributes no
            // element work.
            ElementRelatedRiskTypeEnum elementRelatedRiskTypeEnum = ElementRelatedRiskTypeEnum.getEnumByRiskType(riskCalculateParam.getRiskType());
            if (elementRelatedRiskTypeEnum != null) {
                riskElementCalculateParams.addAll(elementRelatedRiskTypeEnum.getCalculateRiskResultService().getRelatedElementCalculateParam(riskCalculateParam, elementIdKeyMap));
            }
        }
        //计算涉及的全部预警要素结果
        List<ElementCalculateResultDo> elementCalculateResults = new RiskElementCalculateService().calculateRiskElement(riskElementCalculateParams, elementCodeKeyMap);
        //计算风险预警结果
        return recalculateRiskResult(elementCodeKeyMap, elementCalculateResults, riskCalculateParams);
    }

    /**
     * Can be called directly with element results computed earlier; each type's service receives
     * only the parameters whose risk type equals its code.
     */
    public List<RiskCalculateResultDo> recalculateRiskResult(Map<String, DynamicObject> elementCodeKeyMap, List<ElementCalculateResultDo> elementCalculateResults, List<RiskCalculateParamDo> riskCalculateParams) {
        // Results are keyed by element id, org, start date and end date; when two results share a
        // key, the first one is kept.
        Map<String, ElementCalculateResultDo> elementCalculateResultMap = elementCalculateResults.stream().collect(Collectors.toMap(k -> ElementUtil.getElementResultKey(k.getElementId(), k.getOrgId(), k.getStartDate(), k.getEndDate()), v -> v, (oldData, newData) -> oldData));
        List<RiskCalculateResultDo> result = new ArrayList<>(16);
        //根据预警类型遍历
        for (ElementRelatedRiskTypeEnum elementRelatedRiskTypeEnum : ElementRelatedRiskTypeEnum.values()) {
            ElementRelatedCalculateRiskResultService calculateRiskResultService = elementRelatedRiskTypeEnum.getCalculateRiskResultService();
            result.addAll(calculateRiskResultService.getRiskCalculateResults(elementCodeKeyMap, elementCalculateResultMap, riskCalculateParams.stream().filter(p -> elementRelatedRiskTypeEnum.getCode().equals(p.getRiskType())).collect(Collectors.toList())));
        }
        return result;
    }

    /**
     * Each constant holds one service instance, created with the enum and shared by every call.
     */
    public enum ElementRelatedRiskTypeEnum {
        NUMBER(RiskTypeEnum.NUMBER.getKey(), new NumberRiskCalculateRiskResultServiceImpl()),
        DATA_COMPARE(RiskTypeEnum.VERIFY.getKey(), new CompareRiskCalculateRiskResultServiceImpl());
        private String code;
        private ElementRelatedCalculateRiskResultService calculateRiskResultService;

        ElementRelatedRiskTypeEnum(String code, ElementRelatedCalculateRiskResultService calculateRiskResultService) {
            this.code = code;
            this.calculateRiskResultService = calculateRiskResultService;
        }

        public String getCode() {
            return code;
        }

        public ElementRelatedCalculateRiskResultService getCalculateRiskResultService() {
            return calculateRiskResultService;
        }

        /**
         * Returns the first constant whose code equals riskType, or null when none does, including
         * when riskType is null.
         */
        public static ElementRelatedRiskTypeEnum getEnumByRiskType(String riskType) {
            return Arrays.stream(ElementRelatedRiskTypeEnum.values()).filter(p -> p.getCode().equals(riskType)).findFirst().orElse(null);
        }
    }
}
