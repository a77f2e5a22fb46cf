package kd.taxc.tctrc.business.calculate.risk.elementrelated;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tctrc.common.entity.calculate.ElementCalculateResultDo;
import kd.taxc.tctrc.common.entity.calculate.RiskCalculateParamDo;
import kd.taxc.tctrc.common.entity.calculate.RiskCalculateResultDo;
import kd.taxc.tctrc.common.entity.calculate.RiskElementCalculateParamDo;

/**
 * 将产生结果数据与要素相关的风险根据实际提交的业务场景进行特定处理
 */
public interface ElementRelatedCalculateRiskResultService {

    /**
     * 根据已有风险计算参数获取关联要素的初始风险计算参数
     * @param riskCalculateParam 基础风险计算参数
     * @param elementIdKeyMap 要素id映射要素信息
     * @return 上下游要素最初始的计算参数
     */
    List<RiskElementCalculateParamDo> getRelatedElementCalculateParam(RiskCalculateParamDo riskCalculateParam, Map<Long, DynamicObject> elementIdKeyMap);


    /**
     * 根据已计算的项要素计算结果以及相同规则的计算规则，计算风险结果
     * @return 计算结果
     */
    List<RiskCalculateResultDo> getRiskCalculateResults(Map<String, DynamicObject> elementCodeKeyMap,
                                                        Map<String, ElementCalculateResultDo> elementCalculateResultMap,
                                                        List<RiskCalculateParamDo> riskCalculateParams);

}
