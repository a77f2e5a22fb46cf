package kd.taxc.tctrc.common.task;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tctrc.business.calculate.risk.RiskCalculateServiceCalHelper;
import kd.taxc.tctrc.common.enums.HandleEntityTypeEnum;

/**
 * 预警运行清单计算
 */
public class RiskService {

    private static final Log logger = LogFactory.getLog(RiskService.class);

    /**
     * 计算并保存运行清单在该期间的风险结果，本次保存的运行结果（tctrc_risk_run_result）加入 resultList
     *
     * @param view            表单视图，后台任务为 null，不使用
     * @param resultList      结果列表
     * @param runLists        运行清单
     * @param startDate       期间开始日期
     * @param endDate         期间结束日期
     * @param desc            运行说明，写入日志
     * @param isSchedule      是否定时运行，决定处理记录的类型
     * @param eleCode2InfoMap 启用的要素，不使用（计算引擎自行查询）
     */
    public static void cal(IFormView view, List<DynamicObject> resultList, DynamicObject[] runLists, Date startDate,
            Date endDate, String desc, Boolean isSchedule, Map<String, DynamicObject> eleCode2InfoMap) {
        List<Long> runListIds = Arrays.stream(runLists).map(p -> p.getLong("id")).collect(Collectors.toList());
        Set<Long> riskIds = Arrays.stream(runLists).map(p -> p.getLong("risk.id")).collect(Collectors.toSet());
        Set<Long> runOrgIds = Arrays.stream(runLists).map(p -> p.getLong("runorg.id")).collect(Collectors.toSet());
        // 计算前的时间（精确到秒），保存的结果 runtime 不早于它
        Date calTime = new Date(System.currentTimeMillis() / 1000 * 1000);
        Map<String, List<String>> errorMap = new HashMap<>(16);
        // 期间已由调用方确定，按手工方式计算；定时方式会按运行月份重新推算期间
        RiskCalculateServiceCalHelper.riskRunListCalculate(runListIds, startDate, endDate,
                RiskCalculateServiceCalHelper.RunTypeEnum.MANUAL_CALCULATION, errorMap,
                Boolean.TRUE.equals(isSchedule) ? HandleEntityTypeEnum.SCHEDULER_CALCULATION_RUN
                        : HandleEntityTypeEnum.MANUAL_CALCULATION);
        if (!errorMap.isEmpty()) {
            logger.info("{}：已处理的结果未重新计算：{}", desc, errorMap);
        }
        QFilter filter = new QFilter("runorg", "in", runOrgIds).and(new QFilter("risk", "in", riskIds))
                .and(new QFilter("runtime", ">=", calTime));
        resultList.addAll(Arrays.asList(BusinessDataServiceHelper.load("tctrc_risk_run_result",
                "id,assignorg,plannumber,runorg,risk,runtime,rlevel,riskscore,riskdesc,result,datestring,caltype,status,"
                        + "dealresult,startdate,enddate,isemptyfield,isdenominatorzero,json",
                new QFilter[]{filter})));
    }
}
