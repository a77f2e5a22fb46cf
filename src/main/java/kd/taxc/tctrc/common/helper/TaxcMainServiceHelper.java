/*
 * Thin pass-throughs to the tax-base data helpers; each unwraps the response with getData and
 * returns the list of organization ids.
 */
package kd.taxc.tctrc.common.helper;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

/**
 * 纳税主体（tctb_tax_main）
 */
public class TaxcMainServiceHelper {

    /**
     * 启用的纳税主体组织id
     */
    public static List<Long> queryTaxcMainOrgIds() {
        // The user id is taken from the current RequestContext rather than from a parameter.
        return TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId()).getData();
    }

    /**
     * 带有任一指定组织属性的启用纳税主体组织id
     *
     * @param orgIds     限定的组织id，为空时不限定
     * @param orgAttrIds 组织属性id
     */
    public static List<Long> queryTaxcMainOrgIdsByOrgIdsAndOrgAttrIds(List<Long> orgIds, List<Long> orgAttrIds) {
        // Both lists are handed through unchanged, so the empty-list meaning is decided by the
        // called helper.
        return TaxcMainDataServiceHelper.queryTaxcMainOrgIdsByOrgIdsAndOrgAttrIds(orgIds, orgAttrIds).getData();
    }
}
