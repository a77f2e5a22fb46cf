/*
 * Builds QFilter conditions on the risk run list entity and runs them in one of two ways.
 * queryData goes through QueryServiceHelper and returns plain rows with only the selected fields.
 * loadData and loadDataByIds go through BusinessDataServiceHelper and return entity objects that
 * the business class can modify and save. The finders combine the run organisation, risk fields
 * reached through "risk." paths and the enable flag.
 */
package kd.taxc.tctrc.business.riskrunlist;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.BooleanEnum;
import kd.taxc.tctrc.common.util.DateUtils;

/**
 * @description 风险指引-运行列表
 */
public class RiskRunListDao {

    /**
     * The entity key is used by every query here and by the business class for deleting and
     * creating rows.
     */
    public static final String RISK_RUN_LIST_ENTITY_NAME = "tctrc_risk_run_list";

    // 查询现在可调度的运行数据
    public static DynamicObjectCollection queryNowCanScheduledRunData(String selectFields) {
        // Only the day of the month is compared, and it is converted to a string because day is
        // stored as text; month is not part of this filter.
        int nowDay = DateUtils.getDayOfDate(new Date());
        QFilter filter = new QFilter("day", "=", String.valueOf(nowDay))
                .and("risk.issbshow", "=", BooleanEnum.NO.getCode()); // 非申报表的风险
        return queryData(selectFields, new QFilter[]{filter});
    }

    // 申报表查询
    public static DynamicObjectCollection queryDataByDeclarationReportParam(Long orgId, String templateTypeId, Long modelId, String draftPurpose, Long taxCategoryId, String selectFields) {
        // The declaration-report flag is compared with a boolean here, while the scheduled query
        // above uses BooleanEnum.NO.
        QFilter filter = new QFilter("risk.issbshow", "=", true)
                .and("runorg", "=", orgId)
                .and("risk.sbbtype.fbasedataid", "=", templateTypeId)
                .and("risk.enable", "=", BooleanEnum.YES.getCode());
        // When modelId is null or 0, the filter covers only organisation, template type and
        // enable. For example, with modelId 12 it also requires the draft purpose and the tax
        // category.
        if (modelId != null && modelId != 0) {
            filter = filter.and("risk.draftpurpose", "=",draftPurpose)
                    .and("risk.taxtypemul.fbasedataid", "=",taxCategoryId);
        }
        return queryData(selectFields, new QFilter[]{filter});
    }

    // 根据运行组织和风险ID查询风险指引运行列表
    public static DynamicObjectCollection queryDataByRunOrgRiskId(Long runOrgId, List<Long> riskIds, String selectFields) {
        QFilter filter = new QFilter("runorg", "=", runOrgId).and("risk", "in", riskIds).and("risk.enable", "=", BooleanEnum.YES.getCode());
        return queryData(selectFields, new QFilter[]{filter});
    }

    // 根据组织和税种查询可用的风险数据
    public static DynamicObjectCollection queryEnableRiskDataByOrgIdTaxType(Collection<Long> orgIds, Collection<Long> taxTypeIds, String selectFields) {
        // Both the organisation and the tax type match by "in", so a row qualifies for any listed
        // pair.
        QFilter filter = new QFilter("runorg", "in", orgIds).and("risk.taxtypemul.fbasedataid.id", "in", taxTypeIds)
                .and("risk.enable", "=", true);
        return queryData(selectFields, new QFilter[]{filter});
    }

    // 根据风险分配ID获取风险指引运行列表
    public static DynamicObject[] getDataByRiskSharingId(Long riskSharingId, String selectFields) {
        // There is no enable filter, so rows of disabled risks are also returned and take part in
        // the sync.
        QFilter filter = new QFilter("sharingid", "=", riskSharingId);
        return loadData(selectFields, new QFilter[]{filter});
    }



    public static DynamicObjectCollection queryData(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(RISK_RUN_LIST_ENTITY_NAME, selectFields, filters);
    }

    public static DynamicObject[] loadData(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(RISK_RUN_LIST_ENTITY_NAME, selectFields, filters);
    }

    /**
     * Keys are passed as an array together with the entity type from the metadata cache.
     */
    public static DynamicObject[] loadDataByIds(Collection<Long> ids) {
        return BusinessDataServiceHelper.load(ids.toArray(new Long[ids.size()]),
                EntityMetadataCache.getDataEntityType(RISK_RUN_LIST_ENTITY_NAME));
    }


}
