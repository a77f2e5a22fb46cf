/*
 * Reads one organization's enable flag from bos_org by id and returns null when no row matches.
 */
package kd.taxc.tctrc.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织信息
 */
public class OrgServiceHelper {

    /**
     * 组织的启用状态
     *
     * @return "1" 启用，"0" 禁用；组织不存在时为 null
     */
    public static String getOrgStatusById(String orgId) {
        // Only the enable field is queried. A non-numeric orgId fails in Long.valueOf.
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "enable",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(orgId))});
        return org == null ? null : org.getString("enable");
    }
}
