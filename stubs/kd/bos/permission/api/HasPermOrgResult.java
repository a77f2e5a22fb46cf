// Stand-in for the host platform's permitted-orgs result (kd.bos); for running this plug-in outside its host.
package kd.bos.permission.api;

import java.util.List;

/**
 * The orgs a user may see for a permission: all of them, or the listed ones.
 */
public class HasPermOrgResult {

    private final boolean allOrgPerm;

    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
