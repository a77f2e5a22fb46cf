/*
 * Computes element values in batches. getValue cuts the pending element list into sublists of at
 * most 100, and executor takes one such sublist and sends each item to the shared
 * ElementCalculateService. The result is stored back on that same item. Items whose element has
 * "bottom" set are computed with datasourceMap, and the rest are computed without it. A failure on
 * one item is logged and skipped, so the returned list can hold items whose result was never set
 * by this call.
 */
package kd.taxc.tctrc.business.calculate.task;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tctrc.business.calculate.element.ElementCalculateService;
import kd.taxc.tctrc.common.entity.calculate.ElementCalculateDo;
import kd.taxc.tctrc.common.entity.calculate.ElementCalculateResultDo;
import kd.taxc.tctrc.common.task.Task;

public class ElementCalculateTask extends Task<List<ElementCalculateDo>> {

    private static final Log LOGGER = LogFactory.getLog(ElementCalculateTask.class);

    private List<ElementCalculateDo> elementDoCalculateList;

    /**
     * Source rows keyed by string, passed unchanged to every bottom-element calculation.
     */
    private Map<String, List<DynamicObject>> datasourceMap;

    private ElementCalculateService elementCalculateService;

    public ElementCalculateTask(List<ElementCalculateDo> elementDoCalculateList,
                                Map<String, List<DynamicObject>> datasourceMap,
                                ElementCalculateService elementCalculateService) {
        this.elementDoCalculateList = elementDoCalculateList;
        this.datasourceMap = datasourceMap;
        this.elementCalculateService = elementCalculateService;
    }

    public List<List<ElementCalculateDo>> getValue() {
        // Lists.partition returns consecutive views of the backing list, so 250 items give
        // sublists of 100, 100 and 50, and an empty list gives no sublists at all.
        return Lists.partition(elementDoCalculateList, 100);
    }

    @Override
    public List<ElementCalculateDo> executor(List<ElementCalculateDo> elementCalculateParams) {
        // Items are updated in place, and the same list instance is returned.
        for (ElementCalculateDo elementCalculateParam : elementCalculateParams) {
            try {
                ElementCalculateResultDo elementCalculateResult;
                // 基础要素单独处理
                if (elementCalculateParam.getElement().getBoolean("bottom")) {
                    elementCalculateResult = elementCalculateService.doCalculateBottomElement(elementCalculateParam, datasourceMap);
                } else {
                    elementCalculateResult = elementCalculateService.doCalculateNonBottomElement(elementCalculateParam);
                }
                elementCalculateParam.setElementCalculateResult(elementCalculateResult);
            } catch (Exception e) {
                LOGGER.error("===kd.taxc.tctrc.business.calculate.task.ElementCalculateTask.executor==出现异常===参数：{}",
                        SerializationUtils.toJsonString(elementCalculateParam));
                LOGGER.error("===kd.taxc.tctrc.business.calculate.task.ElementCalculateTask.executor==出现异常===异常：{}",
                        ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        return elementCalculateParams;
    }
}
