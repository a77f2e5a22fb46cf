/*
 * Writes calculated risk results in batches of 15. getValue partitions the list. executor converts
 * one batch into parameter arrays with RiskCalculateServiceCalHelper.transformParams, hands them
 * to saveRiskItem in a single call, and returns the batch unchanged.
 */
package kd.taxc.tctrc.business.calculate.task;

import com.google.common.collect.Lists;

import java.util.List;

import kd.taxc.bdtaxr.business.service.taxdeclare.SavetaxDeclareService;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.SavetaxDeclareServiceImpl;
import kd.taxc.tctrc.business.calculate.risk.RiskCalculateServiceCalHelper;
import kd.taxc.tctrc.common.entity.calculate.RiskCalculateResultDo;
import kd.taxc.tctrc.common.task.Task;

/**
 * description: 回调风险结果
 *
 */

public class RiskResultUpdateCallBackTask extends Task<List<RiskCalculateResultDo>> {

    private static final int BATCH_SIZE = 15;
    /**
     * One service instance, created when the class loads, is shared by every task object of this
     * class.
     */
    private static SavetaxDeclareService savetaxDeclareService = new SavetaxDeclareServiceImpl();
    private List<RiskCalculateResultDo> riskCalculateResultDoCollection;

    public RiskResultUpdateCallBackTask(List<RiskCalculateResultDo> riskCalculateResultDoCollection) {
        // 待插入的计算结果
        this.riskCalculateResultDoCollection = riskCalculateResultDoCollection;
    }

    public List<List<RiskCalculateResultDo>> getValue() {
        // For example, 40 results give batches of 15, 15 and 10, and each batch leads to one
        // saveRiskItem call.
        return Lists.partition(riskCalculateResultDoCollection, BATCH_SIZE);
    }

    @Override
    public List<RiskCalculateResultDo> executor(List<RiskCalculateResultDo> partitionList) {
        // 用于存储参数的列表
        List<Object[]> paramList = RiskCalculateServiceCalHelper.transformParams(partitionList);

        // 批量插入
        savetaxDeclareService.saveRiskItem(paramList);
        return partitionList;
    }
}
