// Stand-in for the host platform's permission service (kd.bos); every user may see every org, for running this plug-in outside its host.
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Permissions: every user may see every org.
 */
public class PermissionServiceHelper {

    /**
     * All-org permission, listing every bos_org id in the store.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgIds = QueryServiceHelper.query("bos_org", "id", new QFilter[0]).stream()
                .map(p -> p.getLong("id")).collect(Collectors.toList());
        return new HasPermOrgResult(true, orgIds);
    }
}
