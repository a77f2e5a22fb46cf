/*
 * Tests the risk calculation tasks end to end on base.json data. Each test builds a task, submits
 * it through ThreadPoolsService and waits for ThreadPools to go quiet. It then reads back stored
 * results, handle entities, result records, run logs or risk items. Manual tasks run chosen run
 * lists over March 2026 and report to a run log. The declaration task picks its risks from the org
 * and template type in its params. results keys by risk id, so every test also proves there is at
 * most one result per risk.
 */
package kd.taxc.tctrc.business.calculate.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.taxc.tctrc.common.task.Task;
import kd.taxc.tctrc.common.threadpools.ThreadPoolsService;
import kd.taxc.tctrc.common.util.DateUtils;

class RiskCalculateTaskTest {

    static void load() {
        DataStore.clear();
        DataStore.loadFile("src/test/resources/risk/base.json");
        RequestContext.get().setCurrUserId(7L);
    }

    static void run(Task<?> task) {
        // submitAsync returns before the task finishes. awaitQuiet blocks until the pools are
        // idle, so assertions made after run see everything the pool work wrote.
        ThreadPoolsService.getInstance().submitAsync(task);
        ThreadPools.awaitQuiet();
    }

    static DynamicObjectCollection rows(String entity, String fields) {
        return QueryServiceHelper.query(entity, fields, null);
    }

    /** Results by risk id; a second result of one risk fails the collect. */
    static Map<Long, DynamicObject> results() {
        return rows("tctrc_risk_run_result", "id,risk,rlevel,riskscore,riskdesc,result,datestring,status")
                .stream().collect(Collectors.toMap(r -> r.getLong("risk"), r -> r));
    }

    /**
     * Every task here covers 2026-03-01 to 2026-03-31, so each result must carry the period label
     * "2026-03".
     */
    static void assertResult(DynamicObject result, String level, String score, String desc) {
        assertEquals(level, result.getString("rlevel"));
        assertEquals(score, result.getString("riskscore"));
        assertEquals(desc, result.getString("riskdesc"));
        assertEquals("2026-03", result.getString("datestring"));
    }

    /**
     * The log is a new, unsaved run log object. The task must store it, because logState later
     * loads it by id.
     */
    static RiskManualCalculateByRiskRunListTask manual(DynamicObject log, Long... runListIds) {
        return new RiskManualCalculateByRiskRunListTask(DateUtils.stringToDate("2026-03-01"),
                DateUtils.stringToDate("2026-03-31"), Arrays.asList(runListIds), log);
    }

    /**
     * Reads the log back from the store rather than the passed object. In these tests, state "1"
     * follows a successful run and "3" a failed one.
     */
    static String logState(DynamicObject log) {
        return BusinessDataServiceHelper.loadSingle(log.getLong("id"), "tctrc_risk_run_log").getString("state");
    }

    @Test
    void manualTaskCalculatesNumberVerifyAndSamplingRisks() {
        load();
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("tctrc_risk_run_log");
        // Three run lists, one of each kind: number risk 10, verify risk 20 and sampling risk 30.
        run(manual(log, 1010L, 1020L, 1030L));

        Map<Long, DynamicObject> results = results();
        assertEquals(3, results.size());
        assertResult(results.get(10L), "2", "60", "abs");
        // Risk 10 stores the element value 120.0000 as its result, not the offset 120-80=40 that
        // chose level 2.
        assertEquals("120.0000", results.get(10L).getString("result"));
        assertResult(results.get(20L), "2", "70", "chk");
        assertResult(results.get(30L), "1", "95", "smp");
        assertEquals("true", results.get(30L).getString("result"));
        // the sampled row of the period and org, with its shown field and id
        String samplingId = results.get(30L).getString("id");
        // Result record entries are key/value pairs; toMap turns them into a field-to-value map,
        // here the sampled row's amount and id.
        Map<String, String> record = QueryServiceHelper.query("tctrc_result_records",
                "entryentity.key as k,entryentity.value as v", new QFilter[]{new QFilter("resultid", "=", samplingId)})
                .stream().collect(Collectors.toMap(r -> r.getString("k"), r -> r.getString("v")));
        assertEquals("120", record.get("amount"));
        assertEquals("1", record.get("id"));

        DynamicObjectCollection handles = rows("tctrc_handle_entity", "resultid,type,result");
        // One handle entity per result: the handles' result ids equal the results' ids. Each
        // handle has type "1" with result "0" for this manual run.
        assertEquals(results.values().stream().map(r -> r.getString("id")).collect(Collectors.toSet()),
                handles.stream().map(h -> h.getString("resultid")).collect(Collectors.toSet()));
        assertEquals(3, handles.size());
        assertTrue(handles.stream().allMatch(h -> "1".equals(h.getString("type")) && "0".equals(h.getString("result"))));
        assertEquals("1", logState(log));
    }

    @Test
    void manualTaskKeepsDoneResultAndLogsFailure() {
        load();
        // A stored result of risk 10 for March is preloaded as done (status "1") at level 3,
        // before any run.
        DataStore.loadJson("{\"tctrc_risk_run_result\":[{\"id\":5000,\"risk\":10,\"runorg\":100,\"assignorg\":100,"
                + "\"startdate\":\"2026-03-01\",\"enddate\":\"2026-03-31\",\"datestring\":\"2026-03\",\"status\":\"1\",\"rlevel\":3}]}");
        // a percent range with base value 0 makes the calculation throw
        DynamicObject failed = BusinessDataServiceHelper.newDynamicObject("tctrc_risk_run_log");
        // Run list 1016 fails, so the log goes to state "3" and no result is added beside the
        // preloaded one.
        run(manual(failed, 1016L));
        assertEquals("3", logState(failed));
        assertEquals(1, results().size());

        // N2 is calculated; N1's DONE result is left as it is, although N2 uses the same element
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("tctrc_risk_run_log");
        run(manual(log, 1010L, 1011L));
        Map<Long, DynamicObject> results = results();
        assertEquals(2, results.size());
        assertEquals("1", results.get(11L).getString("rlevel"));
        assertEquals("3", results.get(10L).getString("rlevel"));
        assertEquals("1", results.get(10L).getString("status"));
        // Only risk 11's new result gets a handle entity; the kept done result gets none.
        assertEquals(1, rows("tctrc_handle_entity", "id").size());
        assertEquals("1", logState(log));
    }

    @Test
    void storedVerifyResultOfRecalculatedElementIsReevaluated() {
        load();
        // Preloads an open (status "0") March result of risk 20 at level 4 with id 5000.
        DataStore.loadJson("{\"tctrc_risk_run_result\":[{\"id\":5000,\"risk\":20,\"runorg\":100,\"assignorg\":100,"
                + "\"startdate\":\"2026-03-01\",\"enddate\":\"2026-03-31\",\"datestring\":\"2026-03\",\"status\":\"0\",\"rlevel\":4}]}");
        // N1 recalculates Sales, which V1 reads: V1's stored result is evaluated again in place
        run(manual(BusinessDataServiceHelper.newDynamicObject("tctrc_risk_run_log"), 1010L));
        Map<Long, DynamicObject> results = results();
        // The unchanged id 5000 shows the stored row was updated, not replaced; level 2 is what
        // risk 20 reaches once Sales is 120.
        assertEquals(5000L, results.get(20L).getLong("id"));
        assertResult(results.get(20L), "2", "70", "chk");
    }

    @Test
    void declarationTaskCalculatesShownRisksOfTemplateAndOrg() {
        load();
        // orgid picks the org and templatetype the template, while skssqq and skssqz give the
        // period start and end as strings; assertResult confirms the period becomes "2026-03".
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", 100L);
        params.put("templatetype", "700");
        params.put("skssqq", "2026-03-01");
        params.put("skssqz", "2026-03-31");
        run(new RiskMatchDeclarationReportRiskCalculateTask(params));

        // N1 and N2 are shown on template 700; V1/N3 (700, not shown) and S1 (shown, 702) are not run
        Map<Long, DynamicObject> results = results();
        assertEquals(2, results.size());
        assertResult(results.get(10L), "2", "60", "abs");
        assertResult(results.get(11L), "1", "90", "pct");
        // Handles from this task carry type "2", where the manual task gives "1".
        assertTrue(rows("tctrc_handle_entity", "type").stream().allMatch(h -> "2".equals(h.getString("type"))));
    }

    @Test
    void callbackStoresOneRiskItemPerOrgPeriodAndTemplateType() {
        load();
        run(manual(BusinessDataServiceHelper.newDynamicObject("tctrc_risk_run_log"), 1010L, 1011L));

        // N1 (700) and N2 (700, 701): template 700 is stored once
        DynamicObjectCollection items = rows("bdtaxr_risk_item", "org,startdate,enddate,templatetype");
        // Each item is keyed by org, period start, period end and template type. The set shows
        // which combinations exist, and the size of 2 shows that none is stored twice.
        Set<String> keys = items.stream().map(i -> i.getString("org") + "|" + i.getString("startdate") + "|"
                + i.getString("enddate") + "|" + i.getString("templatetype")).collect(Collectors.toSet());
        assertEquals(2, items.size());
        assertEquals(new HashSet<>(Arrays.asList("100|2026-03-01|2026-03-31|700", "100|2026-03-01|2026-03-31|701")), keys);
    }
}
