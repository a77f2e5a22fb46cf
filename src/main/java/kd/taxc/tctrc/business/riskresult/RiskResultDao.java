/*
 * Data access for risk run results. It builds QFilter conditions for declaration-report lookups,
 * element-based lookups and group-key lookups. These run either through
 * BusinessDataServiceHelper.load, which returns DynamicObjects of the selected fields, or through
 * QueryServiceHelper, which returns flat rows. The filter builders are public so callers can reuse
 * them, and the helpers at the end fix the entity name.
 */
package kd.taxc.tctrc.business.riskresult;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.BooleanEnum;
import kd.taxc.tctrc.common.entity.calculate.ElementCalculateResultDo;
import kd.taxc.tctrc.common.entity.calculate.RiskRunResultGroupKeyDo;
import kd.taxc.tctrc.common.enums.DealStatusEnum;
import kd.taxc.tctrc.common.enums.RiskTypeEnum;
import kd.taxc.tctrc.common.util.DateUtils;

public class RiskResultDao  {
    /**
     * 风险运行结果
     */
    public final static String RISK_RESULT_ENTITY_NAME = "tctrc_risk_run_result";

    /**
     * Uses load, so callers get DynamicObjects rather than flat rows.
     */
    public static DynamicObject[] loadDeclareDraftOrReportRelationRiskResult(String templateTypeId,String skssqq,String skssqz,Long orgId,String draftPurpose,Long taxTypeId,String selectFields){
        QFilter filter = buildDeclareDraftOrReportFilter(templateTypeId,skssqq,skssqz,orgId,draftPurpose,taxTypeId);
        return loadData(selectFields,new QFilter[]{filter});
    }

    public static DynamicObjectCollection queryDeclareReportRiskResultWithRiskControl(QFilter riskControlFilter,String templateTypeId,String skssqq,String skssqz,Long orgId,String draftPurpose,Long taxTypeId,String selectFields) {
        QFilter filter = buildDeclareDraftOrReportFilter(templateTypeId,skssqq,skssqz,orgId,draftPurpose,taxTypeId);
        // The control filter and declaration filter are passed as separate array items, and both
        // must hold.
        return queryData(selectFields,new QFilter[]{riskControlFilter,filter});
    }

    public static QFilter buildDeclareDraftOrReportFilter(String templateTypeId,String skssqq,String skssqz,Long orgId,String draftPurpose,Long taxTypeId){
        // Results in the TO_DO or CHANING states match, and a DONE result matches only when its
        // dealresult equals "3".
        QFilter statusFilter = new QFilter("status", "in", Arrays.asList(DealStatusEnum.TO_DO.getCode(), DealStatusEnum.CHANING.getCode())).or(
                (new QFilter("status", "=", DealStatusEnum.DONE.getCode())
                        .and(new QFilter("dealresult", "=", "3"))));

        // The skssqq and skssqz strings are parsed, then widened to the first day of skssqq's
        // month and the last day of skssqz's month. A mid-month start still covers the whole
        // month. Only level ids 1, 2 or 3 and enabled risks shown on declarations match.
        QFilter filter = new QFilter("risk.sbbtype.fbasedataid", "=", templateTypeId)
                .and(new QFilter("risk.issbshow","=", BooleanEnum.YES.getCode()))
                .and(new QFilter("startdate",">=",DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(skssqq))))
                .and(new QFilter("enddate","<=",DateUtils.getLastDateOfMonth(DateUtils.stringToDate(skssqz))))
                .and(new QFilter("rlevel.id","in",Arrays.asList(1,2,3)))
                .and(statusFilter)
                .and(new QFilter("runorg.id","=",orgId))
                .and(new QFilter("risk.enable", "=", BooleanEnum.YES.getCode()))
                ;
        // The draft-purpose condition is added only for a non-empty value.
        if(StringUtils.isNotEmpty(draftPurpose)) {
            filter = filter.and(new QFilter("risk.draftpurpose", "=", draftPurpose));
        }
        // A null or 0 tax type id adds no tax-type condition.
        if(taxTypeId!=null && taxTypeId != 0) {
            filter = filter.and(new QFilter("risk.taxtypemul.fbasedataid.id", "=", taxTypeId));
        }
        return filter;
    }

    /**
     * Matches the exact org and period of one element result, unlike getRiskResult, which uses
     * ranges.
     */
    public static QFilter buildFilterByElementCalculateResult(ElementCalculateResultDo elementCalculateResult,String riskType) {
        QFilter filter = new QFilter("runorg", "=", Long.parseLong(elementCalculateResult.getOrgId()))
                .and("startdate", "=", elementCalculateResult.getStartDate())
                .and("enddate", "=", elementCalculateResult.getEndDate());
        //数值对比， 要素来源于表头字段
        if (RiskTypeEnum.NUMBER.getKey().equals(riskType)) {
            // NUMBER risks hold the element on the header field, so an equality match works.
            filter = filter.and("risk.element", "=", elementCalculateResult.getElementId());
        }
        //校验公式，要素来源于校验公式表体
        else if (RiskTypeEnum.VERIFY.getKey().equals(riskType)) {
            // VERIFY risks keep elements inside the json_tag text of their formula entries, so
            // this is a substring match; element id 12 also matches a tag containing 123. Other
            // risk types get no element condition.
            filter = filter.and("risk.entryentity1.json_tag", "like", "%" + elementCalculateResult.getElementId() + "%");
        }
        return filter;
    }

    /**
     * Excludes DONE results and keeps periods lying wholly within [minStartDate, maxEndDate]. Only
     * NUMBER risks are narrowed by element; other types return every enabled risk of that type for
     * the orgs in range.
     */
    public static DynamicObject[] getRiskResult(Collection<Long> orgIds, Collection<Long> elementIds, String riskType,String selectFields, Date minStartDate, Date maxEndDate) {
        QFilter filter = new QFilter("runorg", "in", orgIds)
                .and("risk.risktype", "=",riskType)
                .and("risk.enable", "=", BooleanEnum.YES.getCode())
                .and("status", "!=", DealStatusEnum.DONE.getCode())
                .and("startdate", ">=", minStartDate)
                .and("enddate", "<=", maxEndDate);
        if (RiskTypeEnum.NUMBER.getKey().equals(riskType)) {
            filter = filter.and("risk.element", "in", elementIds);
        }
        return loadData(selectFields, new QFilter[]{filter});
    }

    public static QFilter buildFilterByRiskRunResultGroupKey(RiskRunResultGroupKeyDo riskRunResultGroupKey) {
        // A group key is the risk, run org and datestring, which together select the results of
        // one run.
        return new QFilter("risk", "=", riskRunResultGroupKey.getRiskId())
                .and("runorg", "=", riskRunResultGroupKey.getRunOrgId())
                .and("datestring", "=", riskRunResultGroupKey.getDateString());
    }

    public static DynamicObject[] getRiskRunResult(Collection<Long> runOrgIds, Collection<Long> riskIds, Date startDate, Date endDate,String selectFields){
        // Unlike the declaration filter, this has no status or level condition, only org, risk and
        // period.
        QFilter filter = new QFilter("runorg", "in", runOrgIds)
                .and("risk", "in", riskIds)
                .and("startdate", ">=", startDate)
                .and("enddate", "<=", endDate);
        return loadData(selectFields, new QFilter[]{filter});
    }

    public static DynamicObject[] loadData(String selectFields, QFilter[] filters) {
        // Every load in this class goes through here with the fixed entity name.
        return BusinessDataServiceHelper.load(RISK_RESULT_ENTITY_NAME, selectFields, filters);
    }

    public static DynamicObject loadDataById(Long id) {
        // Loads every field of the object.
        return BusinessDataServiceHelper.loadSingle(id,RISK_RESULT_ENTITY_NAME);
    }

    public static DynamicObject loadOneDataById(Long id,String selectFields){
        // Loads only selectFields for the one id.
        return BusinessDataServiceHelper.loadSingle(id,RISK_RESULT_ENTITY_NAME,selectFields);
    }

    public static DynamicObject[] loadDataByIds(Collection<Long> ids, String selectFields) {
        return BusinessDataServiceHelper.load(RISK_RESULT_ENTITY_NAME,selectFields,new QFilter[]{new QFilter("id","in",ids)});
    }

    public static DynamicObject queryDataById(Long id, String selectFields) {
        QFilter filter = new QFilter("id", "=", id);
        // queryOne returns a single flat row for the id.
        return queryOneData(selectFields, new QFilter[]{filter});
    }

    /**
     * Used when callers need flat rows, for example the risk-control query above.
     */
    public static DynamicObjectCollection queryData(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(RISK_RESULT_ENTITY_NAME, selectFields, filters);
    }

    public static DynamicObject queryOneData(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryOne(RISK_RESULT_ENTITY_NAME, selectFields, filters);
    }
}
