/*
 * Loads risk results for groups of run results, with up to 1000 group keys per batch. executor ORs
 * together the filter that RiskResultDao builds for each key and loads the matching rows with the
 * given fields in one call. The rows go into the shared concurrent map under a random key, and
 * executor returns null. Unlike the element-based lookup, no risk-type or status condition is
 * added here.
 */
package kd.taxc.tctrc.business.calculate.task;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.tctrc.business.riskresult.RiskResultDao;
import kd.taxc.tctrc.common.entity.calculate.RiskRunResultGroupKeyDo;
import kd.taxc.tctrc.common.task.Task;

public class RiskResultQueryByRiskRunResultGroupKeyTask extends Task<List<RiskRunResultGroupKeyDo>> {


    private List<RiskRunResultGroupKeyDo> riskRunResultGroupKeyList;
    private ConcurrentHashMap<String, List<DynamicObject>> riskResultMap;
    private String selectFields;

    public RiskResultQueryByRiskRunResultGroupKeyTask(List<RiskRunResultGroupKeyDo> riskRunResultGroupKeyList,
                                                      ConcurrentHashMap<String, List<DynamicObject>> riskResultMap,
                                                      String selectFields) {
        this.riskRunResultGroupKeyList = riskRunResultGroupKeyList;
        this.riskResultMap = riskResultMap;
        this.selectFields = selectFields;
    }


    public List<List<RiskRunResultGroupKeyDo>> getValue() {
        // For example, 2500 keys give batches of 1000, 1000 and 500, and each batch runs one query
        // with an OR term per key.
        return Lists.partition(riskRunResultGroupKeyList, 1000);
    }

    @Override
    public List<RiskRunResultGroupKeyDo> executor(List<RiskRunResultGroupKeyDo> riskRunResultGroupKeys) {
        QFilter filter = null;
        for (RiskRunResultGroupKeyDo riskRunResultGroupKey : riskRunResultGroupKeys) {
            if (filter == null) {
                filter = RiskResultDao.buildFilterByRiskRunResultGroupKey(riskRunResultGroupKey);
            } else {
                filter = filter.or(RiskResultDao.buildFilterByRiskRunResultGroupKey(riskRunResultGroupKey));
            }
        }
        // The result array becomes a list stored under a fresh key, so batches running in parallel
        // do not overwrite each other.
        riskResultMap.put(UUID.randomUUID(), Arrays.stream(RiskResultDao.loadData(selectFields, new QFilter[]{filter})).collect(Collectors.toList()));
        return null;
    }
}
