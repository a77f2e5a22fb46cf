/*
 * Queries the bos_org rows (id, number, name, parent) that a permission result allows, optionally
 * only enabled ones, by building a single QFilter step by step.
 */
package kd.taxc.tctrc.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织树数据
 */
public class TreeUtils {

    /**
     * 查询有权限的组织
     *
     * @param hasPermOrgResult 权限组织
     * @param onlyEnable       是否只取启用的组织
     * @return 组织行：id、number、name、parent
     */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult hasPermOrgResult, boolean onlyEnable) {
        QFilter filter = null;
        // With all-org permission no id restriction is added, so the filter stays null unless
        // onlyEnable adds the enable condition.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            filter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
        }
        if (onlyEnable) {
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // The enable condition is ANDed onto the id filter when there is one; otherwise it
            // becomes the whole filter.
            filter = filter == null ? enableFilter : filter.and(enableFilter);
        }
        return QueryServiceHelper.query("bos_org", "id,number,name,parent", new QFilter[]{filter});
    }
}
