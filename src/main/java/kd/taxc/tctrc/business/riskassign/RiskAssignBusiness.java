/*
 * Looks up risk-assignment records for an organization and works out which organizations a risk
 * plan is shared with. The shared set combines organizations named directly on the plan with
 * organizations matched by organization attribute. Record reads go through RiskAssignDao, and the
 * attribute match is delegated to TctrcTaxorgCommonBusiness.queryOrgIdByAttrAndOrg.
 */
package kd.taxc.tctrc.business.riskassign;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.tctrc.business.org.TctrcTaxorgCommonBusiness;

/**
 * 风险分配
 */
public class RiskAssignBusiness {


    /**
     * Passes straight through to RiskAssignDao, which returns one row for the org.
     */
    public static DynamicObject queryDataByOrgId(Long orgId,String selectFields){
        return RiskAssignDao.queryDataByOrgId(orgId,selectFields);
    }

    /**
     * 查询方案共享执行组织
     */
    public  static Collection<Long> getSharingOrgIds(DynamicObject planObject, List<Long> subOrgIds) {
        DynamicObjectCollection subEntries = planObject.getDynamicObjectCollection("subentryentity");
        // Only the first sub-entry row is read; a plan with no sub-entry rows shares with nobody
        // and gets an empty list.
        if (CollectionUtils.isEmpty(subEntries)) {
            return new ArrayList<>(0);
        }
        // Example: explicit orgs {10, 20} with subOrgIds [10, 30] keep {10}; if the attribute
        // query returns [30], the result is {10, 30}.
        Set<Long> sharingOrgIds = subEntries.get(0)
                .getDynamicObjectCollection("mulsharingorg").stream().map(item -> item.getLong("fbasedataid.id"))
                .collect(Collectors.toSet());
        // 共享组织过滤集团或其子组织
        sharingOrgIds = sharingOrgIds.stream().filter(id -> subOrgIds.contains(id)).collect(Collectors.toSet());
        // 根据共享组织属性过滤集团或其子组织
        List<Long> sharingOrgAttrIds = subEntries.get(0)
                .getDynamicObjectCollection("mulsharingorgattr").stream().map(item -> item.getLong("fbasedataid.id"))
                .collect(Collectors.toList());
        List<Long> orgIds = TctrcTaxorgCommonBusiness.queryOrgIdByAttrAndOrg(sharingOrgAttrIds, subOrgIds);
        // The attribute-matched ids are added without the contains check used above; the Set drops
        // ids found by both routes.
        sharingOrgIds.addAll(orgIds);
        return sharingOrgIds;
    }

}
