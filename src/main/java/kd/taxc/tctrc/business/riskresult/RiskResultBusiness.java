/*
 * Business layer for risk run results. It covers declaration-related result queries, the deviation
 * threshold taken from a result's risk definition, and batch lookups by element calculation
 * results, by group keys, or by org, risk and period. Most methods convert their inputs and
 * delegate to RiskResultDao. The group-key lookup instead submits a thread-pool task that fills a
 * shared concurrent map. It waits on every returned future before merging the map's lists.
 */
package kd.taxc.tctrc.business.riskresult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.taxc.tctrc.business.calculate.task.RiskResultQueryByRiskRunResultGroupKeyTask;
import kd.taxc.tctrc.business.templatetype.TemplateTypeBusiness;
import kd.taxc.tctrc.common.entity.calculate.ElementCalculateResultDo;
import kd.taxc.tctrc.common.entity.calculate.RiskRunResultGroupKeyDo;
import kd.taxc.tctrc.common.threadpools.ThreadPoolsService;
import kd.taxc.tctrc.common.util.FilterBuilderUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 风险结果
 */
public class RiskResultBusiness {

    /**
     * 查询申报底稿和申报报告关联的风险结果
     * @param templateTypeNumber 申报表类型编码
     * @param skssqq 所属期起
     * @param skssqz 所属期止
     */
    public static DynamicObject[] getDeclareDraftOrReportRelationRiskResult(String templateTypeNumber,String skssqq,String skssqz,Long orgId,String draftPurpose,Long taxTypeId){
        // The template type number is turned into its id first, because the filter matches on the
        // id; the fixed field list is what callers of this method get loaded.
        String templateTypeId =  TemplateTypeBusiness.queryTemplateTypeIdByNumber(templateTypeNumber);
        return RiskResultDao.loadDeclareDraftOrReportRelationRiskResult(templateTypeId,skssqq,skssqz,orgId,draftPurpose,taxTypeId,"id,risk,runorg,result,riskdesc,startdate,enddate");
    }

    /**
     * 查询申报底稿和申报报告数据,增加风险控制规则
     * @param templateTypeId  申报表类型id
     * @param skssqq 所属期起
     * @param skssqz 所属期止
     */
    public static DynamicObjectCollection getDeclareReportRiskResultWithRiskControl(String riskControlRules, String templateTypeId,String skssqq,String skssqz,Long orgId,String draftPurpose,Long taxTypeId,String selectFields) {
        // The rule string becomes a filter against the run-result entity and is passed alongside
        // the declaration filter, so rows must satisfy both.
        QFilter riskControlFilter = FilterBuilderUtils.buildFilter(riskControlRules,"tctrc_risk_run_result");
        return RiskResultDao.queryDeclareReportRiskResultWithRiskControl(riskControlFilter,templateTypeId,skssqq,skssqz,orgId,draftPurpose,taxTypeId,selectFields);
    }

    /**
     * 获取风险结果的偏差阈值
     * 由风险定义的偏差阈值加载，优先取匹配执行组织的自定义偏差，其次取默认偏差
     */
    public static BigDecimal getRiskResultTargetValue(DynamicObject riskResultObject){
        // Zero is returned when the definition has no entry rows, or when every row is set aside
        // as another org's custom value.
        BigDecimal result = BigDecimal.ZERO;
        // riskResultObject must carry the risk reference with its entryentity loaded, since the
        // risk object is used without a null check.
        DynamicObject riskDefinitionObject = riskResultObject.getDynamicObject("risk");
        DynamicObjectCollection riskDefinitionEntryEntities =  riskDefinitionObject.getDynamicObjectCollection("entryentity");
        if(CollectionUtils.isEmpty(riskDefinitionEntryEntities)){
            return result;
        }
        // The org id is read as a string so it can be compared with the comma-separated text in
        // orgs1.
        String orgId = riskResultObject.getString("runorg.id");
        List<DynamicObject> defaultDeviations = new ArrayList<>(16);
        List<DynamicObject> customDeviations = new ArrayList<>(16);
        for(DynamicObject riskDefinitionEntryEntity:riskDefinitionEntryEntities){
            String itemId = riskDefinitionEntryEntity.getString("itemid");
            String orgStr = riskDefinitionEntryEntity.getString("orgs1");
            //当itemid为0时，代表是默认偏差，不能关联组织
            if((!StringUtils.isEmpty(itemId) && !"0".equals(itemId)) && !StringUtils.isEmpty(orgStr)){
                // Tokens are compared exactly. Example: orgs1 "101,102" matches run org 102 but
                // not 103, and a space after a comma would stop a match.
                if(Arrays.asList(orgStr.split(",")).contains(orgId)){
                    customDeviations.add(riskDefinitionEntryEntity);
                }
                continue;
            }
            defaultDeviations.add(riskDefinitionEntryEntity);
        }
        //先取自定义偏差列表中的偏差值
        if(CollectionUtils.isNotEmpty(customDeviations)){
            // The first matching custom row wins in entry order. setScale(4) without a rounding
            // mode only pads, so 0.05 becomes 0.0500, and a value with more than four decimals
            // throws ArithmeticException.
            return customDeviations.get(0).getBigDecimal("bmvalue1").setScale(4);
        }
        //其次取默认偏差
        if(CollectionUtils.isNotEmpty(defaultDeviations)) {
            // Reached only with no custom match; the first default row in entry order is used.
            return defaultDeviations.get(0).getBigDecimal("bmvalue1").setScale(4);
        }
        return result;
    }


    /**
     * Loads the full object with every field.
     */
    public static DynamicObject getDataById(Long id){
        return RiskResultDao.loadDataById(id);
    }

    public static DynamicObject getDataById(Long id,String selectFields){
        return RiskResultDao.loadOneDataById(id,selectFields);
    }

    public static DynamicObject[] getDataByIds(Collection<Long> ids,String selectFields){
        return RiskResultDao.loadDataByIds(ids,selectFields);
    }

    /**
     * Returns a flat query row rather than a loaded object.
     */
    public static DynamicObject queryDataById(Long id, String selectFields) {
        return RiskResultDao.queryDataById(id,selectFields);
    }
    /**
     * 根据要素计算结果获取风险运行结果
     */
    public static List<DynamicObject> getRiskResultByElementCalculateResult(Collection<ElementCalculateResultDo> elementCalculateResults,String riskType,String selectFields) {
        // Collects distinct org and element ids and the widest period across all inputs. Example:
        // periods January and February give one span from the first of January to the end of
        // February.
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> elementIds = new HashSet<>(16);
        Date minStartDate = null;
        Date maxEndDate = null;
        for (ElementCalculateResultDo elementCalculateResult : elementCalculateResults) {
            // Org ids arrive as strings and are parsed, so a non-numeric id throws
            // NumberFormatException.
            orgIds.add(Long.parseLong(elementCalculateResult.getOrgId()));
            elementIds.add(elementCalculateResult.getElementId());
            if (minStartDate == null || minStartDate.compareTo(elementCalculateResult.getStartDate()) > 0) {
                minStartDate = elementCalculateResult.getStartDate();
            }
            if (maxEndDate == null || maxEndDate.compareTo(elementCalculateResult.getEndDate()) < 0) {
                maxEndDate = elementCalculateResult.getEndDate();
            }
        }
        // Empty input returns an empty list without querying.
        if (CollectionUtils.isEmpty(orgIds) || CollectionUtils.isEmpty(elementIds) || minStartDate == null || maxEndDate == null) {
            return new ArrayList<>(0);
        }
        // One query uses the combined ids and span, so it can return results for org/element pairs
        // or periods that no single input had. For non-NUMBER types the element ids are not used
        // at all.
        DynamicObject[] riskResult = RiskResultDao.getRiskResult(orgIds, elementIds, riskType,selectFields, minStartDate, maxEndDate);
        return Arrays.stream(riskResult).collect(Collectors.toList());
    }

    /**
     * 根据风险运行结果分组键并行查询风险运行结果
     */
    public static List<DynamicObject> getRiskResultByRiskRunResultGroupKey(List<RiskRunResultGroupKeyDo> riskRunResultGroupKeys,String selectFields) {
        // Shared with the task, which writes lists into it from pool threads; this method reads it
        // only after waiting on the futures.
        ConcurrentHashMap<String, List<DynamicObject>> riskResultMap  = new ConcurrentHashMap<>(16);
        RiskResultQueryByRiskRunResultGroupKeyTask riskResultLoadTask = new RiskResultQueryByRiskRunResultGroupKeyTask(riskRunResultGroupKeys,riskResultMap,selectFields);
        // The pool returns the futures of the submitted work, and each one is waited on below.
        List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(riskResultLoadTask);
        StringJoiner errorMsg = new StringJoiner("\r\n");
        for (Future<Object> future : futures) {
            try {
                // Each future gets its own 30-second wait, so four futures can block for up to 120
                // seconds. A failure or timeout is caught and does not stop the loop; the collected
                // errors are thrown after it instead of returning a partial list.
                future.get(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see the interrupt; the loop
                // still goes on to the remaining futures.
                Thread.currentThread().interrupt();
                errorMsg.add(e.getMessage());
            } catch (Exception e) {
                errorMsg.add(e.getMessage());
            }
        }
        // Messages are joined with CRLF, and a null message is added as the text null.
        if (errorMsg.length() > 0) {
            throw new KDException(errorMsg.toString());
        }
        // Lists are merged in the map's iteration order, not in the order of
        // riskRunResultGroupKeys.
        return riskResultMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
    }

    public static List<DynamicObject> getRiskRunResult(Collection<Long> runOrgIds, Collection<Long> riskIds, Date startDate, Date endDate,String selectFields){
        // Converts the loaded array to a mutable-by-collector list for callers.
        return Arrays.stream(RiskResultDao.getRiskRunResult(runOrgIds,riskIds,startDate,endDate,selectFields)).collect(Collectors.toList());
    }

}
