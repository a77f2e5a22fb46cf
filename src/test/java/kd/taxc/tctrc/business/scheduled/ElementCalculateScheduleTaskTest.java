/*
 * Runs the element calculation scheduled task on the fixture file for org 100 and checks the
 * stored element results. run() passes element codes, the org and a date range as task parameters,
 * then waits until the pool is idle so any work the task passed to pool threads is done. results()
 * reads every stored result as one sorted string and checks the fields that all rows share along
 * the way. The tests cover a chain of dependent elements, a rerun that updates rows in place, zero
 * denominators and empty sources, and splitting a range into cycles.
 */
package kd.taxc.tctrc.business.scheduled;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.taxc.tctrc.common.util.DateUtils;

class ElementCalculateScheduleTaskTest {

    private static void run(String start, String end, String... codes) {
        Map<String, Object> params = new HashMap<>();
        params.put("element", Arrays.asList(codes));
        params.put("org", Arrays.asList("100"));
        params.put("startDate", start);
        params.put("endDate", end);
        new ElementCalculateScheduleTask().execute(RequestContext.get(), params);
        // Without this wait, results() could read the store before the calculation finishes.
        ThreadPools.awaitQuiet();
    }

    private static void load() {
        DataStore.clear();
        DataStore.loadFile("src/test/resources/element/element.json");
        RequestContext.get().setCurrUserId(7L);
    }

    /** Stored element results as sorted "code start end value[ zero][ empty]" lines. */
    private static String results() {
        // A null filter reads all result rows; each one must have use type '1', an element code
        // equal to its definition's number, and org 100.
        return QueryServiceHelper.query("tdm_element_result", "element,elementdef.number as def,org,usetype,"
                + "startdata,enddata,value,numericvalue,isdenominatorzero,isemptyfield", null).stream().map(r -> {
                    assertEquals("1", r.getString("usetype"));
                    assertEquals(r.getString("element"), r.getString("def"));
                    assertEquals(100L, r.getLong("org"));
                    String value = r.getString("value");
                    // A result without a value stores the text "null", and its numeric value must
                    // then be zero.
                    if ("null".equals(value)) {
                        assertEquals(0, r.getBigDecimal("numericvalue").signum());
                    }
                    return r.getString("element") + " " + DateUtils.format(r.getDate("startdata")) + " "
                            + DateUtils.format(r.getDate("enddata")) + " " + value
                            + (r.getBoolean("isdenominatorzero") ? " zero" : "") + (r.getBoolean("isemptyfield") ? " empty" : "");
                }).sorted().collect(Collectors.joining(";"));
    }

    @Test
    void calculatesChainPerMonthAndUpdatesOnRerun() {
        load();
        // Asking for F2 alone also stores F1 and B1, the elements it depends on, with one row per
        // month.
        run("2024-01-01", "2024-02-29", "F2");
        // F2 = F1 + 1, F1 = B1 * 2, B1 = sum of org 100's amt in the month (org 200 not counted)
        assertEquals("B1 2024-01-01 2024-01-31 1.0000;B1 2024-02-01 2024-02-29 2.0000;"
                + "F1 2024-01-01 2024-01-31 2.0000;F1 2024-02-01 2024-02-29 4.0000;"
                + "F2 2024-01-01 2024-01-31 3.0000;F2 2024-02-01 2024-02-29 5.0000", results());
        // Primary keys before the rerun; they are compared after it to show the rows were updated
        // rather than replaced.
        String ids = QueryServiceHelper.queryPrimaryKeys("tdm_element_result", null, null, -1).toString();

        // Adds 9 to org 100's January amount, so B1 becomes 10 and F1 and F2 become 20 and 21;
        // February is unchanged.
        DataStore.loadJson("{'t_src':[{'org':100,'bizdate':'2024-01-31','amt':9}]}");
        // Recalculating only B1 also refreshes F1 and F2, which depend on it.
        run("2024-01-01", "2024-02-29", "B1");
        assertEquals("B1 2024-01-01 2024-01-31 10.0000;B1 2024-02-01 2024-02-29 2.0000;"
                + "F1 2024-01-01 2024-01-31 20.0000;F1 2024-02-01 2024-02-29 4.0000;"
                + "F2 2024-01-01 2024-01-31 21.0000;F2 2024-02-01 2024-02-29 5.0000", results());
        assertEquals(ids, QueryServiceHelper.queryPrimaryKeys("tdm_element_result", null, null, -1).toString());
    }

    @Test
    void marksZeroDenominatorAndEmptyFields() {
        load();
        // Z1, B2, B3 and B4 are not asked for, but they are stored as inputs of P and E1.
        run("2024-01-01", "2024-01-31", "P", "E1");
        // Z1 = B4 / B2 with B2 = 0; P = Z1 + 5 takes Z1 as 0; B3's source has no rows, so E1 is empty
        assertEquals("B2 2024-01-01 2024-01-31 0.0000;B3 2024-01-01 2024-01-31 null empty;"
                + "B4 2024-01-01 2024-01-31 1.0000;E1 2024-01-01 2024-01-31 null empty;"
                + "P 2024-01-01 2024-01-31 5.0000;Z1 2024-01-01 2024-01-31 null zero", results());
    }

    @Test
    void splitsRangeByCycleAndShiftsSourceMonth() {
        load();
        // The range from 15 February to 10 May is widened to whole cycles: quarters from January
        // to June, the first half year, the whole year, and the months February to May.
        run("2024-02-15", "2024-05-10", "S", "M", "H", "Y", "YM");
        // S quarters, H half year, Y year, YM quarters from year/month fields; M reads the month before its period (timedeviationcount 1)
        assertEquals("H 2024-01-01 2024-06-30 15.0000;M 2024-02-01 2024-02-29 1.0000;"
                + "M 2024-03-01 2024-03-31 2.0000;M 2024-04-01 2024-04-30 4.0000;M 2024-05-01 2024-05-31 8.0000;"
                + "S 2024-01-01 2024-03-31 7.0000;S 2024-04-01 2024-06-30 8.0000;Y 2024-01-01 2024-12-31 31.0000;"
                + "YM 2024-01-01 2024-03-31 100.0000;YM 2024-04-01 2024-06-30 200.0000",
                results());
        // M's February result must record January as its source period, the shifted month it
        // reads.
        DynamicObject m = QueryServiceHelper.queryOne("tdm_element_result", "elestartdate,eleenddate",
                new QFilter[]{new QFilter("element", "=", "M")
                        .and(new QFilter("startdata", "=", DateUtils.stringToDate("2024-02-01")))});
        assertEquals("2024-01-01 2024-01-31", DateUtils.format(m.getDate("elestartdate")) + " "
                + DateUtils.format(m.getDate("eleenddate")));
    }
}
