/*
 * Loads stored element results that match batches of calculated results. getValue splits the input
 * into groups of 100. executor ORs together one condition per item on org, start date, end date
 * and element, adds the useType condition, runs one query through ElementResultDao, and puts the
 * rows into the shared concurrent map under a fresh random key. Callers read the rows from that
 * map, because executor always returns null.
 */
package kd.taxc.tctrc.business.calculate.task;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.tctrc.business.element.ElementResultDao;
import kd.taxc.tctrc.common.entity.calculate.ElementCalculateResultDo;
import kd.taxc.tctrc.common.task.Task;

public class ElementResultQueryTask extends Task<List<ElementCalculateResultDo>> {

    private List<ElementCalculateResultDo> elementDoCalculateResultList;
    private String useType;
    /**
     * Shared by every batch of the same run; ConcurrentHashMap allows batches to write at the same
     * time, and random keys keep their entries apart.
     */
    private ConcurrentHashMap<String, List<DynamicObject>> elementResultMap;
    private String selectFields;

    public ElementResultQueryTask(List<ElementCalculateResultDo> elementDoCalculateResultList,
                                  String useType,
                                  ConcurrentHashMap<String, List<DynamicObject>> elementResultMap,
                                  String selectFields) {
        this.elementDoCalculateResultList = elementDoCalculateResultList;
        this.useType = useType;
        this.elementResultMap = elementResultMap;
        this.selectFields = selectFields;
    }


    public List<List<ElementCalculateResultDo>> getValue() {
        return Lists.partition(elementDoCalculateResultList, 100);
    }

    @Override
    public List<ElementCalculateResultDo> executor(List<ElementCalculateResultDo> elementCalculateResults) {
        QFilter filter = null;
        for (ElementCalculateResultDo elementCalculateResult : elementCalculateResults) {
            // For each result all four fields must match, so two results give (org1 and start1 and
            // end1 and element1) or (org2 and start2 and end2 and element2).
            QFilter joinFilter = new QFilter("org", "=", Long.valueOf(elementCalculateResult.getOrgId()))
                    .and("startdata", "=", elementCalculateResult.getStartDate())
                    .and("enddata", "=", elementCalculateResult.getEndDate())
                    .and("elementdef", "=", elementCalculateResult.getElementId());

            if (filter == null) {
                filter = joinFilter;
            } else {
                filter = filter.or(joinFilter);
            }
        }
        // 类型
        if (filter != null) {
            // Added once after the loop to the combined filter, and skipped when the batch
            // produced no filter.
            filter = filter.and("usetype", "=", useType);
        }

        DynamicObjectCollection elementResults = ElementResultDao.queryData(selectFields, new QFilter[]{filter});

        elementResultMap.put(UUID.randomUUID(), elementResults);
        return null;
    }
}
