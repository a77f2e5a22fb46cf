/*
 * Checks the handle list query with and without a status argument. Rows are limited to the given
 * run orgs, a date range and a status, and rows whose level is in the excluded list are dropped.
 * Rows 1 to 3 differ only in status and level, row 4 only in org and row 5 only in month, so each
 * assertion isolates one filter.
 */
package kd.taxc.tctrc.business.riskhandlelist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.store.DataStore;

class RiskHandleListBusinessTest {

    /**
     * Sorts the ids so the assertions don't depend on query row order.
     */
    static List<Long> ids(DynamicObjectCollection rows) {
        return rows.stream().map(r -> r.getLong("id")).sorted().collect(Collectors.toList());
    }

    @Test
    void handleListLookups() {
        DataStore.clear();
        // January suffix shared by rows 1 to 4; it also closes the row and adds the separating
        // comma.
        String jan = ",startdate:'2024-01-01',enddate:'2024-01-31'},";
        DataStore.loadJson("{tctrc_handle_list:[{id:1,runorg:101,status:'0',rlevel:1" + jan
                + "{id:2,runorg:101,status:'1',rlevel:2" + jan + "{id:3,runorg:101,status:'0',rlevel:4" + jan
                + "{id:4,runorg:102,status:'0',rlevel:1" + jan
                + "{id:5,runorg:101,status:'0',rlevel:1,startdate:'2024-02-01',enddate:'2024-02-29'}]}");
        RequestContext.get().setCurrUserId(1L);
        Date start = DataStore.toDate("2024-01-01");
        Date end = DataStore.toDate("2024-01-31");
        List<Long> orgs = Arrays.asList(101L);
        List<Long> noRisk = Arrays.asList(4L);
        // Status '0' with level 4 excluded leaves only row 1: row 2 has status '1' and row 3 has
        // level 4.
        assertEquals(Arrays.asList(1L), ids(RiskHandleListBusiness.queryRiskHandleListData("0", start, end, orgs, noRisk, "id")));
        // empty status and no excluded level: no restriction on either
        assertEquals(Arrays.asList(1L, 2L, 3L), ids(RiskHandleListBusiness.queryRiskHandleListData("", start, end, orgs,
                Collections.emptyList(), "id")));
        // without status: a null date drops its bound
        assertEquals(Arrays.asList(1L, 2L), ids(RiskHandleListBusiness.queryRiskHandleListData(null, end, orgs, noRisk, "id")));
        assertEquals(Arrays.asList(1L, 2L, 5L), ids(RiskHandleListBusiness.queryRiskHandleListData(null, null, orgs, noRisk, "id")));
        assertEquals(Arrays.asList(5L), ids(RiskHandleListBusiness.queryRiskHandleListData(DataStore.toDate("2024-02-01"),
                null, orgs, null, "id")));
    }
}
