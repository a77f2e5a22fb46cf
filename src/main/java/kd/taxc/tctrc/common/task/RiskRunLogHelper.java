/*
 * Closes out a risk run log record by stamping its state, message and end time, then saving it at
 * once.
 */
package kd.taxc.tctrc.common.task;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 风险运行日志（tctrc_risk_run_log）
 */
public class RiskRunLogHelper {

    /**
     * 写入运行状态、信息和结束时间并保存
     *
     * @param riskRunLog 运行日志
     * @param message    运行信息
     * @param state      运行状态："1" 成功，"3" 失败
     */
    public static void updateRiskRunLog(DynamicObject riskRunLog, String message, String state) {
        riskRunLog.set("state", state);
        riskRunLog.set("message", message);
        // The end time is taken at this call, so calling it before the run's work is done records
        // too early a time.
        riskRunLog.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{riskRunLog});
    }
}
