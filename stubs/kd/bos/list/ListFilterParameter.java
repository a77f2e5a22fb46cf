// Stand-in for the host platform's list filter parameter (kd.bos); for running this plug-in outside its host.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * The filters a list form applies to its rows.
 */
public class ListFilterParameter {

    private final List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
