/*
 * Scheduled job that picks the risk run lists due now, keeps those whose run organization passes a
 * batch license check, and calculates them in one call. The whole run happens inside a named DLock
 * taken with tryLock, so an overlapping trigger logs a message and exits instead of waiting. Any
 * exception is caught and logged, so the scheduler never sees a failure.
 */
package kd.taxc.tctrc.business.scheduled;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tctrc.business.calculate.risk.RiskCalculateServiceCalHelper;
import kd.taxc.tctrc.business.riskrunlist.RiskRunListBusiness;
import kd.taxc.tctrc.common.enums.HandleEntityTypeEnum;
import kd.taxc.tctrc.common.helper.LicenseCheckServiceHelper;

public class RiskCalculateScheduledTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(RiskCalculateScheduledTask.class);
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            //不同多个人同时操作，同一时刻只能有一个人运营中
            try (DLock lock = DLock.create("risk_calculate_scheduled_task")) {
                // tryLock does not block, and try-with-resources closes the lock on every exit
                // path, including the early returns below.
                boolean isLock = lock.tryLock();
                if (!isLock) {
                    logger.info("==kd.taxc.tctrc.business.scheduled.RiskCalculateScheduledTask.execute==msg:已有线程正在执行中，请稍后再试。");
                    return;
                }
                List<Long> ids = RiskRunListBusiness.queryNowCanScheduledRunDataId();
                DynamicObjectCollection riskRunList = RiskRunListBusiness.queryDataByIds(ids, "id,runorg");
                // Collecting into a set removes duplicate organizations, so each one is
                // license-checked once even when it runs several lists.
                Set<Long> orgIds = riskRunList.stream().map(p -> p.getLong("runorg")).collect(Collectors.toSet());
                // No due run lists means no organizations, so the job ends here without calling
                // the license service.
                if (CollectionUtils.isEmpty(orgIds)) {
                    return;
                }
                //增加一个license校验
                Set<Long> hasRightOrgIds = getHasRightOrgId(orgIds);
                List<Long> canCalculateRiskRunListIds = riskRunList.stream()
                        .filter(p -> hasRightOrgIds.contains(p.getLong("runorg")))
                        .map(p -> p.getLong("id"))
                        .collect(Collectors.toList());
                // Both date arguments are the current time, and the extra parameter map starts
                // empty.
                RiskCalculateServiceCalHelper.riskRunListCalculate(canCalculateRiskRunListIds, new Date(), new Date(), RiskCalculateServiceCalHelper.RunTypeEnum.SCHEDULED_CALCULATION, new HashMap<>(16), HandleEntityTypeEnum.SCHEDULER_CALCULATION_RUN);
            }
        } catch (Exception e) {
            logger.error("==kd.taxc.tctrc.business.scheduled.RiskCalculateScheduledTask.execute==error:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     *
     * @param orgIds 所有组织的id
     * @return 返回有权限的组织id
     */
    private Set<Long> getHasRightOrgId(Set<Long> orgIds){
        // One batch call checks every organization against the tctrc application and returns a map
        // from organization id to a possibly null result, which is logged as JSON.
        Map<Long, Boolean> checkResultMap = LicenseCheckServiceHelper.checkBatch(new ArrayList<>(orgIds), "tctrc");
        logger.info("=========kd.taxc.tctrc.business.scheduled.RiskCalculateScheduledTask.getHasRightOrgId====返回值：{}", JSONObject.toJSONString(checkResultMap));
        return checkResultMap.entrySet().stream().filter(p -> p.getValue() != null && !p.getValue())
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }
}
