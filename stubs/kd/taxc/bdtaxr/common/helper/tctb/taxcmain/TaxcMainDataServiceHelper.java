// Replacement of the tax base module's tax main queries (kd.taxc.bdtaxr), working over the stand-in store.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.BooleanEnum;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Tax mains: enabled tctb_tax_main rows (orgid, orgattr multi-select of tctb_org_attr).
 */
public class TaxcMainDataServiceHelper {

    /**
     * Orgs of the tax mains that have one of the org attributes, among orgIds (null or empty: any org).
     */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdsByOrgIdsAndOrgAttrIds(List<Long> orgIds, List<Long> orgAttrIds) {
        QFilter filter = new QFilter("enable", "=", BooleanEnum.YES.getCode()).and(new QFilter("orgattr.fbasedataid", "in", orgAttrIds));
        if (orgIds != null && !orgIds.isEmpty()) {
            filter = filter.and(new QFilter("orgid", "in", orgIds));
        }
        List<Long> result = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("tctb_tax_main", "orgid", new QFilter[]{filter})) {
            Long orgId = row.getLong("orgid");
            if (!result.contains(orgId)) {
                result.add(orgId);
            }
        }
        return TaxResult.success(result);
    }
}
