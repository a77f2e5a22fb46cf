// Stand-in for the host platform's org unit service (kd.bos); from bos_org.parent, for running this plug-in outside its host.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Org hierarchy. There is one org tree here (bos_org.parent), whatever the view.
 */
public class OrgUnitServiceHelper {

    /**
     * Every org below the given ones, at any depth, as a new mutable list; the given orgs come first
     * when includeSelf is true.
     */
    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf) {
        Map<Long, List<Long>> children = new HashMap<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,parent", new QFilter[0])) {
            children.computeIfAbsent(org.getLong("parent"), k -> new ArrayList<>()).add(org.getLong("id"));
        }
        Set<Long> subordinates = new LinkedHashSet<>();
        List<Long> queue = new ArrayList<>(orgIds);
        for (int i = 0; i < queue.size(); i++) {
            for (Long child : children.getOrDefault(queue.get(i), new ArrayList<>(0))) {
                if (subordinates.add(child)) {
                    queue.add(child);
                }
            }
        }
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        result.addAll(subordinates);
        return new ArrayList<>(result);
    }
}
