/*
 * Reads and maintains the risk run list, which holds one row per risk, run organisation and plan.
 * The query methods pass filters to RiskRunListDao, and most of them reduce the result to a list
 * of ids. saveRiskRunListByRiskAssign brings the run rows of one risk assignment up to date in
 * four steps. It loads the existing rows and keys them by "riskId-runOrgId-planId". It lets
 * setUpdateAndAddRiskRunList fill the add list, the update list and the set of current keys for
 * each plan entry. It then deletes the old rows whose key was not produced, updates the changed
 * rows and saves the new ones.
 */
package kd.taxc.tctrc.business.riskrunlist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BooleanEnum;
import kd.taxc.tctrc.business.org.TctrcTaxorgCommonBusiness;
import kd.taxc.tctrc.business.riskassign.RiskAssignBusiness;
import kd.taxc.tctrc.business.riskdefinition.RiskDefinitionBusiness;

/**
 * @description 风险指引-运行列表
 */
public class RiskRunListBusiness {

    // 查询现在可调度的运行数据id
    public static List<Long> queryNowCanScheduledRunDataId() {
        // Rows come back only when their day equals today's day of the month and their risk is not
        // a declaration-report risk; the DAO builds that filter.
        DynamicObjectCollection dataCollection = RiskRunListDao.queryNowCanScheduledRunData("id");
        return dataCollection.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
    }

    // 根据id列表查询数据
    public static DynamicObjectCollection queryDataByIds(Collection<Long> ids, String selectFields) {
        // Rows whose risk is disabled are dropped, so the result can hold fewer rows than ids were
        // passed.
        return RiskRunListDao.queryData(selectFields, new QFilter[]{new QFilter("id", "in", ids).
                and("risk.enable", "=", BooleanEnum.YES.getCode())});
    }

    // 加载数据
    public static DynamicObject[] getDataByIds(Collection<Long> ids) {
        // Loads full entity objects by primary key, with no filter on whether the risk is enabled.
        return RiskRunListDao.loadDataByIds(ids);
    }

    // 根据申报表参数查询风险指引运行列表
    public static List<Long> queryDataIdByDeclarationReportParam(Long orgId, String templateTypeId, Long modelId, String draftPurpose, Long taxCategoryId) {
        // Only the id field is selected, because callers need just the ids.
        DynamicObjectCollection riskRunLists = RiskRunListDao.queryDataByDeclarationReportParam(orgId, templateTypeId, modelId, draftPurpose, taxCategoryId, "id");
        return riskRunLists.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
    }

    // 根据运行组织和风险ID查询风险指引运行列表
    public static List<Long> queryDataIdByRunOrgRiskId(Long runOrgId, List<Long> riskIds) {
        // Ids of enabled risks only, run by the given organisation.
        DynamicObjectCollection riskRunLists = RiskRunListDao.queryDataByRunOrgRiskId(runOrgId, riskIds, "id");
        return riskRunLists.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
    }

    // 根据组织和税种查询可用的风险数据
    public static DynamicObjectCollection queryEnableRiskDataByOrgIdTaxType(Collection<Long> orgIds, Collection<Long> taxTypeIds, String selectFields) {
        // The tax type is matched against the risk's multi-select tax types.
        return RiskRunListDao.queryEnableRiskDataByOrgIdTaxType(orgIds, taxTypeIds, selectFields);
    }

    // 根据当前风险分配数据保存运行列表
    public static void saveRiskRunListByRiskAssign(DynamicObject riskSharing) {
        // 已存在的运行列表数据
        DynamicObject[] riskRunLists = RiskRunListDao.getDataByRiskSharingId(riskSharing.getLong("id"), 
                "id,risk,runorg,planid,plannumber,month,day,runtime");
        // The key must be built exactly as in setUpdateAndAddRiskRunList, or existing rows would
        // never match and would be deleted and created again. If two rows share a key, the first
        // one is kept.
        Map<String, DynamicObject> riskRunListMap = Arrays.stream(riskRunLists).collect(Collectors.toMap(k ->
                k.getString("risk.id") + "-" + k.getString("runorg.id") + "-" + k.getString("planid"), v -> v, (o1, o2) -> o1));
        // The organisation that created the assignment is stored as assignorg on each new row, and
        // its child organisations are the pool the sharing organisations are chosen from.
        long riskSharingCreateOrgId = riskSharing.getLong("org.id");
        List<Long> subOrgIds = TctrcTaxorgCommonBusiness.getChildOrgByIsTaxpayerWithLicense(riskSharingCreateOrgId);
        DynamicObjectCollection planEntities = riskSharing.getDynamicObjectCollection("planentity");
        // Distinct risk ids from every plan entry, so that all risk definitions are read in one
        // query.
        Set<Long> riskIds = planEntities.stream().flatMap(p -> p.getDynamicObjectCollection("riskentity").
                stream().map(t -> t.getLong("riskid.id"))).collect(Collectors.toSet());
        // Keyed by the id as a string, to match the risk.getString("riskid.id") lookup in
        // setUpdateAndAddRiskRunList.
        Map<String, DynamicObject> riskIdMap = RiskDefinitionBusiness.queryRiskByIds("tctrc_risk_definition", riskIds,
                "id,risktype,month,day").stream().collect(Collectors.toMap(k -> k.getString("id"), v -> v));
        List<DynamicObject> addRiskRunLists = new ArrayList<>(16);
        List<DynamicObject> updateRiskRunLists = new ArrayList<>(16);
        // 最新的数据key
        Set<String> newestRiskRunListKeys = new HashSet<>(16);
        for (DynamicObject planEntity : planEntities) {
            Collection<Long> sharingOrgIds = RiskAssignBusiness.getSharingOrgIds(planEntity, subOrgIds);
            if (CollectionUtils.isEmpty(sharingOrgIds)) { // 无共享组织，忽略
                continue;
            }
            DynamicObjectCollection riskCollection = planEntity.getDynamicObjectCollection("riskentity");
            setUpdateAndAddRiskRunList(addRiskRunLists, updateRiskRunLists, newestRiskRunListKeys, riskCollection, sharingOrgIds, riskRunListMap,
                    riskIdMap, riskSharing.getLong("id"), riskSharingCreateOrgId, planEntity);
        }
        // 已存在的风险指引列表，最新的没有的数据需删除
        List<Long> deleteRiskRunListIds = riskRunListMap.entrySet().stream().filter(p -> !newestRiskRunListKeys.contains(p.getKey()))
                .map(p -> p.getValue().getLong("id")).collect(Collectors.toList());
        // 删除指引列表数据
        DeleteServiceHelper.delete(RiskRunListDao.RISK_RUN_LIST_ENTITY_NAME, new QFilter[]{new QFilter("id", "in", deleteRiskRunListIds)});
        // Deletion runs first, then updates to existing rows that got new month, day and runtime
        // values, then inserts of the rows built with the sharing id.
        SaveServiceHelper.update(updateRiskRunLists.toArray(new DynamicObject[updateRiskRunLists.size()]));
        SaveServiceHelper.save(addRiskRunLists.toArray(new DynamicObject[addRiskRunLists.size()]));
    }

    /**
     * Builds the rows for one plan entry: one for each sharing organisation and risk pair. A key
     * already seen is skipped. An existing row has its schedule refreshed and goes to the update
     * list. A missing row is created in full and goes to the add list.
     */
    private static void setUpdateAndAddRiskRunList(List<DynamicObject> addRiskRunList, List<DynamicObject> updateRiskRunList, Set<String> newestRiskRunListKeys,
                                                                     DynamicObjectCollection riskCollection, Collection<Long> sharingOrgIds,
                                                                     Map<String, DynamicObject> existsRiskRunListMap, Map<String, DynamicObject> riskIdMap,
                                                                     Long riskSharingId, long riskSharingCreateOrgId, DynamicObject planEntity) {
        for (Long sharingOrgId : sharingOrgIds) {
            for (DynamicObject risk : riskCollection) {
                String riskId = risk.getString("riskid.id");
                // For example, risk 101, organisation 5 and plan 7 give the key "101-5-7".
                String riskRunListKey = riskId + "-" + sharingOrgId + "-" + planEntity.getString("id");
                // Skips a repeat of the same risk and organisation in this plan, for example a
                // risk listed twice, so that no duplicate row is added.
                if (newestRiskRunListKeys.contains(riskRunListKey)) {
                    continue;
                }
                newestRiskRunListKeys.add(riskRunListKey);
                DynamicObject riskRunList = existsRiskRunListMap.get(riskRunListKey);
                if (riskRunList == null) {
                    riskRunList = BusinessDataServiceHelper.newDynamicObject(RiskRunListDao.RISK_RUN_LIST_ENTITY_NAME);
                }
                DynamicObject riskObject = riskIdMap.get(riskId);
                // Schedule values are always copied from the risk definition. runtime joins them,
                // so month "3" and day "15" give "3,15".
                String month = riskObject.getString("month");
                riskRunList.set("month", month);
                String day = riskObject.getString("day");
                riskRunList.set("day", day);
                riskRunList.set("runtime", month + "," + day);
                // Existing rows keep their risk, organisation and plan references, and only their
                // schedule fields change.
                if (existsRiskRunListMap.containsKey(riskRunListKey)) { // 之前有运行数据,修改
                    updateRiskRunList.add(riskRunList);
                    continue;
                }
                riskRunList.set("risk", riskId);
                riskRunList.set("assignorg", riskSharingCreateOrgId);
                riskRunList.set("runorg", sharingOrgId);
                riskRunList.set("planid", planEntity.getString("id"));
                riskRunList.set("plannumber", planEntity.getString("name"));
                // sharingid links the row back to the assignment, so the next sync finds it
                // through getDataByRiskSharingId.
                riskRunList.set("sharingid", riskSharingId);
                addRiskRunList.add(riskRunList);
            }
        }
    }


}
