/*
 * Turns an array of run lists into their ids and hands them, with the caller's period, to the risk
 * calculation helper. The trigger type recorded for the run follows isSchedule; a null isSchedule
 * counts as manual, since Boolean.TRUE.equals(null) is false. Entries the helper leaves in the
 * error map are logged, not thrown.
 */
package kd.taxc.tctrc.common.task;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tctrc.business.calculate.risk.RiskCalculateServiceCalHelper;
import kd.taxc.tctrc.common.enums.HandleEntityTypeEnum;

/**
 * 预警运行清单计算
 */
public class RiskService {

    private static final Log logger = LogFactory.getLog(RiskService.class);

    /**
     * 计算并保存运行清单在该期间的风险结果（tctrc_risk_run_result）
     *
     * @param view            表单视图，后台任务为 null，不使用
     * @param resultList      结果列表，不使用
     * @param runLists        运行清单
     * @param startDate       期间开始日期
     * @param endDate         期间结束日期
     * @param desc            运行说明，写入日志
     * @param isSchedule      是否定时运行，决定处理记录的类型
     * @param eleCode2InfoMap 启用的要素，不使用（计算引擎自行查询）
     */
    public static void cal(IFormView view, List<DynamicObject> resultList, DynamicObject[] runLists, Date startDate,
            Date endDate, String desc, Boolean isSchedule, Map<String, DynamicObject> eleCode2InfoMap) {
        // Each run list must carry an id. Only the ids are passed on, not the loaded run list
        // objects.
        List<Long> runListIds = Arrays.stream(runLists).map(p -> p.getLong("id")).collect(Collectors.toList());
        // Passed to the helper and checked after it returns; its contents are only logged.
        Map<String, List<String>> errorMap = new HashMap<>(16);
        // 期间已由调用方确定，按手工方式计算；定时方式会按运行月份重新推算期间
        RiskCalculateServiceCalHelper.riskRunListCalculate(runListIds, startDate, endDate,
                RiskCalculateServiceCalHelper.RunTypeEnum.MANUAL_CALCULATION, errorMap,
                Boolean.TRUE.equals(isSchedule) ? HandleEntityTypeEnum.SCHEDULER_CALCULATION_RUN
                        : HandleEntityTypeEnum.MANUAL_CALCULATION);
        // Leftover errors do not fail the call. They are only written at info level, together with
        // the run description.
        if (!errorMap.isEmpty()) {
            logger.info("{}：已处理的结果未重新计算：{}", desc, errorMap);
        }
    }
}
