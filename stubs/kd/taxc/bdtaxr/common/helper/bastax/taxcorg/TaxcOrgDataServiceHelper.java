// Replacement of the tax base module's tax org queries (kd.taxc.bdtaxr), working over the stand-in store.
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.BooleanEnum;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Tax orgs: bos_org rows with istaxorg "1".
 */
public class TaxcOrgDataServiceHelper {

    /**
     * Whether the org is a tax org.
     */
    public static TaxResult<Boolean> isTaxcOrgExistByOrgId(Long orgId) {
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", orgId), new QFilter("istaxorg", "=", BooleanEnum.YES.getCode())};
        return TaxResult.success(QueryServiceHelper.queryOne("bos_org", "id", filters) != null);
    }
}
