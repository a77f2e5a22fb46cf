/*
 * Runs the manual risk calculation for a fixed set of task-list ids and records the outcome on a
 * run-log object. getValue wraps all the ids into a single batch, so executor handles the whole
 * set at once. executor passes the dates and ids to RiskCalculateServiceCalHelper, which may fill
 * errorMap with entries it refused to recompute, and those entries are only logged. The run log is
 * set to "1" with a success message whenever the helper returns, and to "3" with a failure message
 * if anything throws.
 */
package kd.taxc.tctrc.business.calculate.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tctrc.business.calculate.risk.RiskCalculateServiceCalHelper;
import kd.taxc.tctrc.common.enums.HandleEntityTypeEnum;
import kd.taxc.tctrc.common.task.RiskRunLogHelper;
import kd.taxc.tctrc.common.task.Task;
import kd.taxc.tctrc.common.util.StringUtil;

import org.apache.commons.collections4.MapUtils;

/**
 * @description: 任务清单任务
 */
public class RiskManualCalculateByRiskRunListTask extends Task<List<Long>> {

    private static final Log logger = LogFactory.getLog(RiskManualCalculateByRiskRunListTask.class);

    private Date startDate;
    private Date endDate;
    private List<Long> riskRunListIds;
    /**
     * Record that executor updates with the final outcome.
     */
    private DynamicObject riskRunLog;

    public RiskManualCalculateByRiskRunListTask(Date startDate, Date endDate,
                                                List<Long> riskRunListIds,
                                                DynamicObject riskRunLog) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.riskRunListIds = riskRunListIds;
        this.riskRunLog = riskRunLog;
    }

    /**
     * The single batch is the id list itself, not a copy.
     */
    public List<List<Long>> getValue() {
        List<List<Long>> result = new ArrayList<>(1);
        result.add(this.riskRunListIds);
        return result;
    }

    @Override
    public List<Long> executor(List<Long> riskRunListIds) {


        // Filled by the helper; each key is paired with a list of strings that the loop below
        // joins into one message.
        Map<String, List<String>> errorMap = new HashMap<>(16);
        try {
            // 执行计算
            RiskCalculateServiceCalHelper.riskRunListCalculate(riskRunListIds, startDate, endDate,
                    RiskCalculateServiceCalHelper.RunTypeEnum.MANUAL_CALCULATION,
                    errorMap, HandleEntityTypeEnum.MANUAL_CALCULATION);
            String errorMsg = "";
            if (MapUtils.isNotEmpty(errorMap)) {
                StringBuilder sb = new StringBuilder();
                // Each entry becomes its key, then the "period is" text, then its values joined by
                // commas, then the "already handled, cannot be recalculated" text. For example,
                // key K with values a and b gives K + text + "a,b" + text.
                errorMap.forEach((k, v) -> {
                    sb.append(k).append(ResManager.loadKDString("属期为", "RiskManualCalculateByRiskRunListTask_0", "taxc-tctrc-business", new Object[0]))
                            .append(v.stream().collect(Collectors.joining(","))).append(ResManager.loadKDString("状态为已处理，不能重新计算。", "RiskManualCalculateByRiskRunListTask_1", "taxc-tctrc-business", new Object[0]));
                });
                // The last character of the built text is dropped.
                errorMsg = sb.substring(0, sb.length() - 1);
            }
            // Only the raw errorMap is logged, and the run continues to be marked successful.
            if (StringUtil.isNotEmpty(errorMsg)) {
                logger.info("=========kd.taxc.tctrc.business.calculate.task.RiskManualCalculateByRiskRunListTask.executor===error:{}", errorMap);
            }
            String riskRunStateMsg = ResManager.loadKDString("风险计算成功。", "RiskManualCalculateByRiskRunListTask_2", "taxc-tctrc-business", new Object[0]);
            // Reached even when errorMap is non-empty, so status "1" only means the helper
            // returned without throwing.
            RiskRunLogHelper.updateRiskRunLog(riskRunLog, riskRunStateMsg, "1");
        } catch (Exception e) {
            String riskRunStateMsg = ResManager.loadKDString("风险计算失败。", "RiskManualCalculateByRiskRunListTask_3", "taxc-tctrc-business", new Object[0]);
            RiskRunLogHelper.updateRiskRunLog(riskRunLog, riskRunStateMsg, "3");
            logger.error("=============kd.taxc.tctrc.business.calculate.task.RiskManualCalculateByRiskRunListTask.executor====error:{}", e.getMessage(), e);
        }
        // Always returns null.
        return null;
    }


}
