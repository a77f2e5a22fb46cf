/*
 * Loads open risk results linked to calculated element results, in batches of 50. executor ORs one
 * filter per result, each built by RiskResultDao with the risk type. It then restricts the
 * combined filter to that risk type and to rows whose status is not DONE. The loaded rows are
 * stored in the shared concurrent map under a random key, and executor always returns null, so
 * readers use the map.
 */
package kd.taxc.tctrc.business.calculate.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.tctrc.business.riskresult.RiskResultDao;
import kd.taxc.tctrc.common.entity.calculate.ElementCalculateResultDo;
import kd.taxc.tctrc.common.enums.DealStatusEnum;
import kd.taxc.tctrc.common.task.Task;

public class RiskResultQueryByElementCalculateResultTask extends Task<List<ElementCalculateResultDo>> {

    private Collection<ElementCalculateResultDo> elementDoCalculateResultList;
    private String riskType;
    private ConcurrentHashMap<String, List<DynamicObject>> riskResultMap;
    private String selectFields;

    public RiskResultQueryByElementCalculateResultTask(Collection<ElementCalculateResultDo> elementDoCalculateResultList,
                                                       String riskType,
                                                       ConcurrentHashMap<String, List<DynamicObject>> riskResultMap,
                                                       String selectFields) {
        this.elementDoCalculateResultList = elementDoCalculateResultList;
        this.riskType = riskType;
        this.riskResultMap = riskResultMap;
        this.selectFields = selectFields;
    }


    public List<List<ElementCalculateResultDo>> getValue() {
        // Copied into an ArrayList because the input is any Collection and partition needs a List;
        // 120 items give batches of 50, 50 and 20.
        return Lists.partition(new ArrayList<>(elementDoCalculateResultList), 50);
    }

    @Override
    public List<ElementCalculateResultDo> executor(List<ElementCalculateResultDo> elementCalculateResults) {
        QFilter filter = null;
        for (ElementCalculateResultDo elementCalculateResult : elementCalculateResults) {
            if (filter == null) {
                filter = RiskResultDao.buildFilterByElementCalculateResult(elementCalculateResult, riskType);
            } else {
                filter = filter.or(RiskResultDao.buildFilterByElementCalculateResult(elementCalculateResult, riskType));
            }
        }
        if (filter != null) {
            // 风险类型
            filter = filter.and("risk.risktype", "=", riskType);
            // 过滤已处理的数据
            filter = filter.and("status", "!=", DealStatusEnum.DONE.getCode());
        }

        DynamicObject[] riskResults = RiskResultDao.loadData(selectFields, new QFilter[]{filter});

        // The array is turned into a list to fit the map's value type, and the random key gives
        // each batch its own entry.
        riskResultMap.put(UUID.randomUUID(), Arrays.stream(riskResults).collect(Collectors.toList()));

        return null;
    }
}
