/*
 * Runs a declaration-model risk calculation for one parameter map. getValue yields that map as the
 * only batch. executor looks up the task-list ids that match the map's org, template type, model,
 * draft purpose and tax category, then calculates them for the period from "skssqq" to "skssqz".
 * Calculation errors are logged and not rethrown, and the same map is returned. The helper fills
 * errorInfoMap, but nothing here reads it.
 */
package kd.taxc.tctrc.business.calculate.task;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tctrc.business.calculate.risk.RiskCalculateServiceCalHelper;
import kd.taxc.tctrc.business.riskrunlist.RiskRunListBusiness;
import kd.taxc.tctrc.common.enums.HandleEntityTypeEnum;
import kd.taxc.tctrc.common.task.Task;
import kd.taxc.tctrc.common.util.DateUtils;

/**
 * @description: 多任务风险计算
 */
public class RiskMatchDeclarationReportRiskCalculateTask extends Task<Map<String, Object>> {

    private static final Log logger = LogFactory.getLog(RiskMatchDeclarationReportRiskCalculateTask.class);


    private Map<String, Object> calculateParamMap;

    public RiskMatchDeclarationReportRiskCalculateTask(Map<String, Object> paramMap) {
        this.calculateParamMap = paramMap;
    }

    public List<Map<String, Object>> getValue() {
        return Collections.singletonList(calculateParamMap);
    }

    @Override
    public Map<String, Object> executor(Map<String, Object> paramMap) {
        // 获取任务清单ID
        List<Long> riskRunListIds = getRiskRunListId(paramMap);

        // 执行计算
        Map<String, List<String>> errorInfoMap = new HashMap<>(16);
        try {
            // Both date keys must be present, because a missing one makes toString throw; that
            // exception is caught below and logged.
            RiskCalculateServiceCalHelper.riskRunListCalculate(riskRunListIds, DateUtils.stringToDate(paramMap.get("skssqq").toString()),
                    DateUtils.stringToDate(paramMap.get("skssqz").toString()),
                    RiskCalculateServiceCalHelper.RunTypeEnum.DECLARATION_MODEL_CALCULATION, errorInfoMap, HandleEntityTypeEnum.DECLARATION_MODEL_CALCULATION);
        } catch (Exception e) {
            logger.error("===========kd.taxc.tctrc.business.calculate.task.RiskMatchDeclarationReportRiskCalculateTask.executor====error:{}", e.getMessage(), e);
        }
        return paramMap;
    }


    /**
     * Missing keys fall back to 0 or an empty string. "orgid" and "modelid" must already hold Long
     * values because they are cast, so a stored Integer fails the cast. "taxcategory" may be any
     * value whose string form parses as a long, so "12" and 12 both give 12L.
     */
    private static List<Long> getRiskRunListId(Map<String, Object> params) {
        Long orgId = (Long) params.getOrDefault("orgid", 0L);
        String templateId = params.getOrDefault("templatetype", "").toString();
        Long modelId = (Long) params.getOrDefault("modelid", 0L);
        String draftPurpose = params.getOrDefault("draftpurpose", "").toString();
        Long taxCategoryId = Long.parseLong(params.getOrDefault("taxcategory", "0").toString());
        // 按申报表参数查询任务清单ID
        return RiskRunListBusiness.queryDataIdByDeclarationReportParam(orgId, templateId, modelId, draftPurpose, taxCategoryId);
    }
}
