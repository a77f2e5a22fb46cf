/*
 * Tests RiskCalculateServiceCalHelper against base.json data. calculate runs riskRunListCalculate
 * as a manual calculation for the chosen run lists, from a start date through 2026-03-31, then
 * waits for the thread pools and reads back every stored result. The tests cover recalculation in
 * place, repeated runs that reuse results and skip done periods, range matching of number risks,
 * verify and sampling risks, and the error flags for empty fields and zero denominators. Each test
 * begins with load, which clears the store, so no results carry over between tests.
 */
package kd.taxc.tctrc.business.calculate.risk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.taxc.tctrc.business.calculate.risk.RiskCalculateServiceCalHelper.RunTypeEnum;
import kd.taxc.tctrc.common.enums.HandleEntityTypeEnum;
import kd.taxc.tctrc.common.util.DateUtils;

class RiskCalculateServiceCalHelperTest {

    /**
     * Fields read back for every result. The tests compare level, score and description as strings
     * and the error flags as booleans.
     */
    static final String FIELDS = "id,risk,rlevel,riskscore,riskdesc,result,datestring,status,isemptyfield,isdenominatorzero";

    /** Results by "risk|datestring"; two results of one risk and period fail the collect. */
    static Map<String, DynamicObject> calculate(String from, Map<String, List<String>> errors, Long... runListIds) {
        // The end is fixed at 2026-03-31, so a start of 2026-02-01 gives two periods per risk
        // ("2026-02" and "2026-03") and a start of 2026-03-01 gives March only. The helper fills
        // errors with one entry per refused risk and org, listing the skipped periods.
        RiskCalculateServiceCalHelper.riskRunListCalculate(Arrays.asList(runListIds), DateUtils.stringToDate(from),
                DateUtils.stringToDate("2026-03-31"), RunTypeEnum.MANUAL_CALCULATION, errors,
                HandleEntityTypeEnum.MANUAL_CALCULATION);
        ThreadPools.awaitQuiet();
        // Collectors.toMap throws IllegalStateException on a repeated "risk|datestring" key, which
        // is how a duplicate result fails the test.
        return QueryServiceHelper.query("tctrc_risk_run_result", FIELDS, null).stream()
                .collect(Collectors.toMap(r -> r.getLong("risk") + "|" + r.getString("datestring"), r -> r));
    }

    /** March results by risk id. */
    static Map<Long, DynamicObject> calculate(Long... runListIds) {
        // A March-only run gives one result per risk, so keying by risk id alone cannot collide.
        return calculate("2026-03-01", new HashMap<>(), runListIds).values().stream()
                .collect(Collectors.toMap(r -> r.getLong("risk"), r -> r));
    }

    static void load() {
        DataStore.clear();
        DataStore.loadFile("src/test/resources/risk/base.json");
        RequestContext.get().setCurrUserId(7L);
    }

    static void assertResult(DynamicObject result, String level, String score, String desc) {
        assertEquals(level, result.getString("rlevel"));
        assertEquals(score, result.getString("riskscore"));
        assertEquals(desc, result.getString("riskdesc"));
    }

    @Test
    void recalculationUpdatesChosenResultInPlace() {
        load();
        // Run list 1010 calculates risk 10 for March. Its result id is then recalculated after
        // source row 1's amount changes to 200.
        long id = calculate(1010L).get(10L).getLong("id");
        DynamicObject source = BusinessDataServiceHelper.loadSingle(1L, "src_data");
        source.set("amount", 200);
        SaveServiceHelper.save(new DynamicObject[]{source});

        // riskRunResultRecalculate takes result ids, not run lists. The assertions show it
        // rewrites the same row (one result, same id) with 200.0000 and updates the handle entity
        // that points at that row.
        RiskCalculateServiceCalHelper.riskRunResultRecalculate(Collections.singletonList(id), RunTypeEnum.RE_CALCULATION,
                HandleEntityTypeEnum.MANUAL_CALCULATION);
        ThreadPools.awaitQuiet();
        List<DynamicObject> results = QueryServiceHelper.query("tctrc_risk_run_result", FIELDS, null);
        assertEquals(1, results.size());
        assertEquals(id, results.get(0).getLong("id"));
        assertResult(results.get(0), "1", "90", "open");
        assertEquals("200.0000", results.get(0).getString("result"));
        DynamicObject handle = QueryServiceHelper.queryOne("tctrc_handle_entity", "resultid,riskresult",
                new QFilter[]{new QFilter("result", "=", "1")});
        assertEquals(String.valueOf(id), handle.getString("resultid"));
        assertEquals("200.0000", handle.getString("riskresult"));

        // a sampling result is not rebuilt from the stored results: it keeps its period label all the same
        long samplingId = calculate(1030L).get(30L).getLong("id");
        RiskCalculateServiceCalHelper.riskRunResultRecalculate(Collections.singletonList(samplingId), RunTypeEnum.RE_CALCULATION,
                HandleEntityTypeEnum.MANUAL_CALCULATION);
        ThreadPools.awaitQuiet();
        assertEquals("2026-03", BusinessDataServiceHelper.loadSingle(samplingId, "tctrc_risk_run_result").getString("datestring"));
    }

    @Test
    void repeatedRunKeepsOneResultPerPeriodAndSkipsDonePeriod() {
        load();
        // Two identical runs over February and March. The second must reuse all four result ids
        // rather than add rows.
        Map<String, DynamicObject> first = calculate("2026-02-01", new HashMap<>(), 1010L, 1030L);
        Map<String, DynamicObject> second = calculate("2026-02-01", new HashMap<>(), 1010L, 1030L);
        assertEquals(4, second.size());
        for (String key : Arrays.asList("10|2026-02", "10|2026-03", "30|2026-02", "30|2026-03")) {
            assertEquals(first.get(key).getLong("id"), second.get(key).getLong("id"));
        }
        // February sales are 5000: N1 falls in the open range above 40
        assertResult(second.get("10|2026-02"), "1", "90", "open");

        // Marking risk 10's March result as done (status "1") makes the third run leave it
        // unchanged and report it in errors instead of recalculating it.
        DynamicObject done = BusinessDataServiceHelper.loadSingle(second.get("10|2026-03").getLong("id"), "tctrc_risk_run_result");
        done.set("status", "1");
        SaveServiceHelper.save(new DynamicObject[]{done});
        Map<String, List<String>> errors = new HashMap<>();
        Map<String, DynamicObject> third = calculate("2026-02-01", errors, 1010L, 1030L);
        assertEquals(4, third.size());
        // The February result stays open (status "0") and is still calculated; only the done
        // period reaches errors.
        assertEquals("1", third.get("10|2026-03").getString("status"));
        assertEquals("0", third.get("10|2026-02").getString("status"));
        assertEquals(1, errors.size());
        String key = errors.keySet().iterator().next();
        assertTrue(key.contains("N1") && key.contains("OrgA"), key);
        assertEquals(Collections.singletonList("2026-03"), errors.get(key));
    }

    @Test
    void numberRiskMatchesRangesByBordersAndOffsetType() {
        load();
        // Sales 120: N1 absolute 120-80=40 misses (40,+inf) and hits [40,45); N2 percent 50 hits [45,50];
        // N3 percent 50 misses (-inf,50)
        Map<Long, DynamicObject> results = calculate(1010L, 1011L, 1012L);
        // Level "4" with empty score and description is the outcome asserted here when no range
        // matches, as for risk 12.
        assertResult(results.get(10L), "2", "60", "abs");
        assertResult(results.get(11L), "1", "90", "pct");
        assertResult(results.get(12L), "4", "", "");
    }

    @Test
    void verifyRiskCombinesConditionsAndEntries() {
        load();
        // V1: (120>100)|(120<0) holds and entry "exist 0" (0!=0) does not hold; V2: (120>100)&(120<0)
        // V1 has level entries 1 and 2: its level 2 gives the score, and each condition one record
        Map<Long, DynamicObject> results = calculate(1020L, 1021L);
        // A verify risk stores its outcome as "true" or "false" in result. Risk 21's and-condition
        // fails, which gives level 4 and no score.
        assertResult(results.get(20L), "2", "70", "chk");
        assertEquals("true", results.get(20L).getString("result"));
        assertResult(results.get(21L), "4", "", "");
        assertEquals("false", results.get(21L).getString("result"));
        List<DynamicObject> records = QueryServiceHelper.query("tctrc_result_records", "isrisk",
                new QFilter[]{new QFilter("resultid", "=", results.get(20L).getString("id"))});
        // Condition records are kept per result id in tctrc_result_records; both of risk 20's
        // records are flagged as risk.
        assertEquals(2, records.size());
        assertTrue(records.stream().allMatch(r -> r.getBoolean("isrisk")));
    }

    @Test
    void samplingRiskDependsOnRowsOfOrgAndPeriod() {
        load();
        // org 100 in March has one row (120); rows of 5000 belong to February or org 200;
        // S1's score is that of its level 1, not of its first level entry
        Map<Long, DynamicObject> results = calculate(1030L, 1031L, 1032L);
        // Risk 31 finds no qualifying row and stores "false" at level 4. Risk 32 matches at level
        // 1, but its score and description read back as null, not as empty strings.
        assertResult(results.get(30L), "1", "95", "smp");
        assertResult(results.get(31L), "4", "", "");
        assertEquals("false", results.get(31L).getString("result"));
        assertResult(results.get(32L), "1", null, null);
        assertEquals("true", results.get(32L).getString("result"));
    }

    @Test
    void emptyFieldAndZeroDenominatorMarkCalculationError() {
        load();
        // NE: no tax values; NZ: Sales/Cost with Cost 0; both ranges would match any value
        Map<Long, DynamicObject> results = calculate(1013L, 1014L);
        // Level "5" marks a calculation error, and the flags tell which kind: isemptyfield for
        // risk 13, isdenominatorzero for risk 14.
        assertResult(results.get(13L), "5", "", "");
        assertTrue(results.get(13L).getBoolean("isemptyfield"));
        assertResult(results.get(14L), "5", "", "");
        assertTrue(results.get(14L).getBoolean("isdenominatorzero"));

        // with a cost, NZ's stored result is recalculated in place and loses its flag
        DynamicObject source = BusinessDataServiceHelper.loadSingle(1L, "src_data");
        source.set("cost", 60);
        SaveServiceHelper.save(new DynamicObject[]{source});
        // Running run list 1014 again over its stored March result updates that result instead of
        // adding a second one (keying by risk would fail on two). The result now reaches level 1
        // with score 90.
        DynamicObject recalculated = calculate(1014L).get(14L);
        assertResult(recalculated, "1", "90", "x");
        assertFalse(recalculated.getBoolean("isdenominatorzero"));
    }
}
