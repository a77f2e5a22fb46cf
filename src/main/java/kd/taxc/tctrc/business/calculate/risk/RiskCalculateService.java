/*
 * Contract for turning a list of warning calculation parameters into their warning results.
 */
package kd.taxc.tctrc.business.calculate.risk;

import java.util.List;

import kd.taxc.tctrc.common.entity.calculate.RiskCalculateParamDo;
import kd.taxc.tctrc.common.entity.calculate.RiskCalculateResultDo;

/**
 * 风险预警计算服务
 */
public interface RiskCalculateService {
    List<RiskCalculateResultDo> calculateRiskResult(List<RiskCalculateParamDo> riskCalculateParams);

}
