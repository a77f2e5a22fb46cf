/*
 * Tests three lookups of ElementResultBusiness over seven tdm_element_result rows for elements 40
 * and 41 and orgs 101 and 102. The first is a range lookup by the periods of calculated elements
 * and a use type. The second is an exact-period lookup for one org, ordered by run time. The third
 * loads rows by id.
 */
package kd.taxc.tctrc.business.element;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.orm.store.DataStore;
import kd.taxc.tctrc.common.entity.calculate.ElementCalculateResultDo;

class ElementResultBusinessTest {

    /**
     * Builds a calculated result of element 40 for org "101" over the given period; only the dates
     * vary between calls.
     */
    static ElementCalculateResultDo element(String start, String end) {
        return new ElementCalculateResultDo(40L, "E", "E", "101", DataStore.toDate(start), DataStore.toDate(end),
                "1", null, null, null, false, false, 1);
    }

    @Test
    void elementResultLookups() {
        DataStore.clear();
        // The stored rows name their period fields startdata and enddata; jan appends the January
        // 2024 period to a row.
        String jan = ",startdata:'2024-01-01',enddata:'2024-01-31'";
        DataStore.loadJson("{tdm_element_result:[{id:1,org:101,elementdef:40,usetype:'1'" + jan + "},"
                + "{id:2,org:101,elementdef:40,usetype:'1',startdata:'2024-03-01',enddata:'2024-03-31'},"
                + "{id:3,org:101,elementdef:40,usetype:'0',runtime:'2024-02-01 08:00:00'" + jan + "},"
                + "{id:4,org:101,elementdef:41,usetype:'1'" + jan + "},"
                + "{id:5,org:101,elementdef:40,usetype:'1',startdata:'2024-04-01',enddata:'2024-04-30'},"
                + "{id:6,org:101,elementdef:40,usetype:'0',runtime:'2024-02-05 08:00:00'" + jan + "},"
                + "{id:7,org:102,elementdef:40,usetype:'0'" + jan + "}]}");
        // In the first lookup, the January and March periods bound the starts from 2024-01-01 to
        // 2024-03-01, which leaves out row 5. Its ids are sorted because the lookup's order is not
        // asserted. In the second lookup, row 6 (run 2024-02-05) comes before row 3 (2024-02-01).
        // Row 1 is left out by its use type and row 7 by its org 102.
        RequestContext.get().setCurrUserId(1L);
        // starts between the first and last start asked for, of the use type: not 3 (type), 4 (element), 5 (April)
        assertEquals(Arrays.asList(1L, 2L), ElementResultBusiness.queryElementResult(Arrays.asList(
                element("2024-01-01", "2024-01-31"), element("2024-03-01", "2024-03-31")), "1", "id")
                .stream().map(r -> r.getLong("id")).sorted().collect(Collectors.toList()));
        // the exact period of the org with use type 0, newest run first
        assertEquals(Arrays.asList(6L, 3L), ElementResultBusiness.queryRiskElementResult(Arrays.asList(40L),
                DataStore.toDate("2024-01-01"), DataStore.toDate("2024-01-31"), 101L, "id")
                .stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        // Id 99 has no row and adds nothing to the array. Id 7 yields its org 102 through the
        // org.id path.
        List<Long> ids = Arrays.stream(ElementResultBusiness.getElementResults(Arrays.asList(7L, 99L)))
                .map(r -> r.getLong("org.id")).collect(Collectors.toList());
        assertEquals(Arrays.asList(102L), ids);
    }
}
