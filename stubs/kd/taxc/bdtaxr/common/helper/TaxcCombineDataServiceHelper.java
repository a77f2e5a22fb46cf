// Replacement of the tax base module's org queries with permission (kd.taxc.bdtaxr), working over the stand-in store.
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.BooleanEnum;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Org ids a user may see. Every user may see every org, so "with perm" means all of them.
 * Tax orgs are bos_org rows with istaxorg "1"; tax main orgs are the orgid of enabled
 * tctb_tax_main rows, taxpayers those with istaxpayer "1". Lists are new and mutable.
 */
public class TaxcCombineDataServiceHelper {

    /**
     * Tax orgs of the org view (the tax view "40").
     */
    public static TaxResult<List<Long>> queryOrgIdByViewWithPerm(Long userId, String viewNumber) {
        return TaxResult.success(queryIds("bos_org", "id", new QFilter("istaxorg", "=", BooleanEnum.YES.getCode())));
    }

    /**
     * Same as without the flag: every org of the view is visible anyway.
     */
    public static TaxResult<List<Long>> queryOrgIdByViewWithPerm(Long userId, String viewNumber, boolean all) {
        return queryOrgIdByViewWithPerm(userId, viewNumber);
    }

    /**
     * Tax orgs among orgIds (null: any) whose tax main is a taxpayer (isTaxpayer) or not.
     */
    public static TaxResult<List<Long>> queryTaxcOrgIdByIsTaxpayerWithPerm(Long userId, List<Long> orgIds, boolean isTaxpayer) {
        String taxpayer = isTaxpayer ? BooleanEnum.YES.getCode() : BooleanEnum.NO.getCode();
        return TaxResult.success(queryIds("tctb_tax_main", "orgid",
                new QFilter("istaxpayer", "=", taxpayer),
                new QFilter("enable", "=", BooleanEnum.YES.getCode()),
                new QFilter("orgid.istaxorg", "=", BooleanEnum.YES.getCode()),
                orgIds == null ? null : new QFilter("orgid", "in", orgIds)));
    }

    /**
     * Taxpayer tax main orgs.
     */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdsByTaxpayerWithPerm(Long userId) {
        return TaxResult.success(queryTaxpayerOrgIds());
    }

    /**
     * Taxpayer tax main orgs.
     */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long userId) {
        return TaxResult.success(queryTaxpayerOrgIds());
    }

    /**
     * Taxpayer tax main orgs the user holds the permission item on for the app's entity: all.
     */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long userId, String appId, String entityNum, String permItemId) {
        return TaxResult.success(queryTaxpayerOrgIds());
    }

    /**
     * Tax orgs among orgIds (null: any).
     */
    public static TaxResult<List<Long>> queryTaxcOrgIdWithPerm(Long userId, List<Long> orgIds) {
        return TaxResult.success(queryIds("bos_org", "id",
                new QFilter("istaxorg", "=", BooleanEnum.YES.getCode()),
                orgIds == null ? null : new QFilter("id", "in", orgIds)));
    }

    private static List<Long> queryTaxpayerOrgIds() {
        return queryIds("tctb_tax_main", "orgid",
                new QFilter("istaxpayer", "=", BooleanEnum.YES.getCode()),
                new QFilter("enable", "=", BooleanEnum.YES.getCode()));
    }

    /**
     * The distinct values of the id field of the matching rows, in store order.
     */
    private static List<Long> queryIds(String entity, String idField, QFilter... filters) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, idField, filters)) {
            Long id = row.getLong(idField);
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
