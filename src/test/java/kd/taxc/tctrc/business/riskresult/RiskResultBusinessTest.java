/*
 * Checks the risk run result lookups: results shown on declarations, a threshold taken from a
 * risk's entry rows, batched lookups by group key, and lookups by element result and by id. Each
 * test loads its own fixture through data(), which clears the store first, so no rows carry over
 * between tests. RESULTS is one fixture that several tests reuse. The two query tasks run on the
 * thread pool service and put their rows into a shared map, which the tests then read.
 */
package kd.taxc.tctrc.business.riskresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.store.DataStore;
import kd.taxc.tctrc.common.entity.calculate.ElementCalculateResultDo;
import kd.taxc.tctrc.business.calculate.task.ElementResultQueryTask;
import kd.taxc.tctrc.business.calculate.task.RiskResultQueryByElementCalculateResultTask;
import kd.taxc.tctrc.common.entity.calculate.RiskRunResultGroupKeyDo;
import kd.taxc.tctrc.common.task.Task;
import kd.taxc.tctrc.common.threadpools.ThreadPoolsService;

class RiskResultBusinessTest {

    static void data(String json) {
        DataStore.clear();
        DataStore.loadJson(json);
        RequestContext.get().setCurrUserId(1L);
    }

    static List<Long> ids(Collection<DynamicObject> rows) {
        return rows.stream().map(r -> r.getLong("id")).sorted().collect(Collectors.toList());
    }

    static List<Long> ids(DynamicObject[] rows) {
        return ids(Arrays.asList(rows));
    }

    /**
     * Builds an element result that differs between calls only in its period; 40 and "101" match
     * risk 10's element and org 101 in RESULTS.
     */
    static ElementCalculateResultDo element(String start, String end) {
        return new ElementCalculateResultDo(40L, "E", "E", "101", DataStore.toDate(start), DataStore.toDate(end),
                "1", null, null, null, false, false, 1);
    }

    // Open results of enabled declaration risks of the template type, org, purpose and tax type within
    // the months of the period: 1 (status 0) and 2 (status 1 with deal result 3) only.
    @Test
    void declarationLookups() {
        // Suffix shared by rows 1, 6, 8 and 9 (org 101, January, level 1, status '0'); it also
        // closes the row and adds the comma.
        String r = ",runorg:101,startdate:'2024-01-01',enddate:'2024-01-31',rlevel:1,status:'0'},";
        data("{tctb_template_type:[{id:20,number:'ZZS'}],tctrc_risk_definition:["
                + "{id:10,sbbtype:[20],issbshow:'1',enable:'1',draftpurpose:'A',taxtypemul:[30]},"
                + "{id:11,sbbtype:[20],issbshow:'1',enable:'0',draftpurpose:'A',taxtypemul:[30]},"
                + "{id:12,sbbtype:[20],issbshow:'1',enable:'1',draftpurpose:'B',taxtypemul:[30]},"
                + "{id:13,sbbtype:[20],issbshow:'1',enable:'1',draftpurpose:'A',taxtypemul:[31]}],"
                + "tctrc_risk_run_result:[{id:1,risk:10,riskdesc:'x'" + r
                + "{id:2,risk:10,runorg:101,startdate:'2024-02-01',enddate:'2024-03-31',rlevel:2,status:'1',dealresult:'3'},"
                + "{id:3,risk:10,runorg:101,startdate:'2024-01-01',enddate:'2024-01-31',rlevel:3,status:'1',dealresult:'1'},"
                + "{id:4,risk:10,runorg:101,startdate:'2024-01-01',enddate:'2024-01-31',rlevel:4,status:'0'},"
                + "{id:5,risk:10,runorg:102,startdate:'2024-01-01',enddate:'2024-01-31',rlevel:1,status:'0'},"
                + "{id:6,risk:11" + r + "{id:8,risk:12" + r + "{id:9,risk:13" + r
                + "{id:7,risk:10,runorg:101,startdate:'2024-03-01',enddate:'2024-04-30',rlevel:1,status:'2'}]}");
        // The period runs from mid-January to 10 March. Row 2 (February-March) is kept and rows 3,
        // 4 and 7 are not. Row 5 has another org. Rows 6, 8 and 9 have a disabled risk, another
        // purpose and another tax type. The template type is passed by number here and by id "20"
        // in the risk-control variant.
        assertEquals(Arrays.asList(1L, 2L), ids(RiskResultBusiness.getDeclareDraftOrReportRelationRiskResult(
                "ZZS", "2024-01-15", "2024-03-10", 101L, "A", 30L)));
        // no purpose and tax type 0: no restriction on either
        assertEquals(Arrays.asList(1L, 2L, 8L, 9L), ids(RiskResultBusiness.getDeclareDraftOrReportRelationRiskResult(
                "ZZS", "2024-01-15", "2024-03-10", 101L, null, 0L)));
        // The risk-control variant also applies a JSON list of field conditions; riskdesc = 'x'
        // keeps only row 1.
        assertEquals(Arrays.asList(1L), ids(RiskResultBusiness.getDeclareReportRiskResultWithRiskControl(
                "[{field:'riskdesc',operator:'=',value:'x'}]", "20", "2024-01-15", "2024-03-10", 101L, "A", 30L, "id")));
        // An empty condition string adds no filter and gives the same rows as the plain lookup.
        assertEquals(Arrays.asList(1L, 2L), ids(RiskResultBusiness.getDeclareReportRiskResultWithRiskControl(
                "", "20", "2024-01-15", "2024-03-10", 101L, "A", 30L, "id")));
    }

    // The first own threshold of the run org (a whole id of orgs1, not a part: 101 is not 1011) wins over
    // the default (item 0); else the default; none: 0.
    @Test
    void targetValue() {
        // Risk 14 has a default row (itemid '0') and rows with comma-separated org ids in orgs1;
        // risk 15 has no entry rows at all.
        data("{tctrc_risk_definition:[{id:14,entryentity:[{itemid:'0',bmvalue1:0.1},{itemid:'7',orgs1:'1011',bmvalue1:0.3},"
                + "{itemid:'8',orgs1:'103,101',bmvalue1:0.2},{itemid:'9',orgs1:'101',bmvalue1:0.4}]},{id:15}],"
                + "tctrc_risk_run_result:[{id:1,risk:14,runorg:101},{id:2,risk:14,runorg:104},{id:3,risk:15,runorg:101},{id:4,risk:14,runorg:1011}]}");
        // For org 101, row '7' (1011) doesn't match and row '8' (103,101) does, so 0.2 wins over
        // the later row '9'. The value has four decimal places, and BigDecimal equality also
        // compares scale.
        assertEquals(new BigDecimal("0.2000"), RiskResultBusiness.getRiskResultTargetValue(RiskResultBusiness.getDataById(1L)));
        assertEquals(new BigDecimal("0.1000"), RiskResultBusiness.getRiskResultTargetValue(RiskResultBusiness.getDataById(2L)));
        // Risk 15 has no rows, and the result equals BigDecimal.ZERO, whose scale is 0.
        assertEquals(BigDecimal.ZERO, RiskResultBusiness.getRiskResultTargetValue(RiskResultBusiness.getDataById(3L)));
        assertEquals(new BigDecimal("0.3000"), RiskResultBusiness.getRiskResultTargetValue(RiskResultBusiness.getDataById(4L)));
    }

    /**
     * Risks 10 and 11 have type '1' with elements 40 and 41, risk 12 has type '2' and no element,
     * and risk 13 is disabled. Row 8 has no datestring, so the group-key lookup doesn't return it.
     */
    static final String RESULTS = "{tctrc_risk_definition:[{id:10,risktype:'1',enable:'1',element:40},"
            + "{id:11,risktype:'1',enable:'1',element:41},{id:12,risktype:'2',enable:'1'},{id:13,risktype:'1',enable:'0',element:40}],"
            + "tctrc_risk_run_result:[{id:1,risk:10,runorg:101,startdate:'2024-01-01',enddate:'2024-01-31',datestring:'202401',status:'0'},"
            + "{id:2,risk:10,runorg:101,startdate:'2024-02-01',enddate:'2024-02-29',datestring:'202402',status:'2'},"
            + "{id:8,risk:10,runorg:101,startdate:'2024-01-01',enddate:'2024-01-31',status:'1'},"
            + "{id:3,risk:11,runorg:101,startdate:'2024-01-01',enddate:'2024-01-31',datestring:'202401'},"
            + "{id:4,risk:10,runorg:101,startdate:'2024-04-01',enddate:'2024-04-30',datestring:'202404'},"
            + "{id:5,risk:12,runorg:101,startdate:'2024-01-01',enddate:'2024-01-31',status:'0'},"
            + "{id:6,risk:10,runorg:102,startdate:'2024-01-01',enddate:'2024-01-31',datestring:'202401'},"
            + "{id:7,risk:13,runorg:101,startdate:'2024-01-01',enddate:'2024-01-31'}]}";

    // Keys are queried in batches of 1000 in parallel; the second key falls in the second batch.
    // Only exact (risk, org, datestring) matches: not 2 (other date), 3 (other risk).
    @Test
    void parallelLookupByGroupKey() {
        data(RESULTS);
        List<RiskRunResultGroupKeyDo> keys = new ArrayList<>();
        // One matching key, then 999 keys for risk 99, which has no rows, so the org 102 key is
        // number 1001 and is the first key of the second batch.
        keys.add(new RiskRunResultGroupKeyDo(10L, 101L, "202401"));
        for (int i = 0; i < 999; i++) {
            keys.add(new RiskRunResultGroupKeyDo(99L, 101L, "202401"));
        }
        keys.add(new RiskRunResultGroupKeyDo(10L, 102L, "202401"));
        // Row 1 comes from the first batch and row 6 from the second; the ids are sorted, so the
        // order in which batches finish doesn't matter.
        assertEquals(Arrays.asList(1L, 6L), ids(RiskResultBusiness.getRiskResultByRiskRunResultGroupKey(keys, "id")));
        assertTrue(RiskResultBusiness.getRiskResultByRiskRunResultGroupKey(Collections.emptyList(), "id").isEmpty());
        // a failing batch fails the lookup instead of leaving its results out
        keys.add(null);
        // The null key is number 1002, so it is the second batch that fails.
        assertThrows(KDException.class, () -> RiskResultBusiness.getRiskResultByRiskRunResultGroupKey(keys, "id"));
    }

    // Element results of Jan and Mar query the widened range Jan-Mar of enabled risks of the type;
    // a NUMBER risk must have the element, other types don't look at it; handled (DONE) results are left out.
    @Test
    void lookupByElementResults() {
        data(RESULTS);
        List<ElementCalculateResultDo> elements = Arrays.asList(element("2024-01-01", "2024-01-31"),
                element("2024-03-01", "2024-03-31"));
        // Type '1' over January to March keeps rows 1 and 2 of risk 10. Row 3 (element 41), row 4
        // (April), row 6 (org 102) and row 7 (disabled risk 13) drop out.
        assertEquals(Arrays.asList(1L, 2L), ids(RiskResultBusiness.getRiskResultByElementCalculateResult(elements, "1", "id")));
        // Type '2' takes risk 12, which has no element, so row 5 matches on org and period alone.
        assertEquals(Arrays.asList(5L), ids(RiskResultBusiness.getRiskResultByElementCalculateResult(elements, "2", "id")));
        assertTrue(RiskResultBusiness.getRiskResultByElementCalculateResult(Collections.emptyList(), "1", "id").isEmpty());
    }

    @Test
    void lookupsById() {
        data(RESULTS);
        assertEquals(Arrays.asList(1L, 3L), ids(RiskResultBusiness.getDataByIds(Arrays.asList(1L, 3L, 99L), "id")));
        assertEquals(11L, RiskResultBusiness.queryDataById(3L, "risk").getLong("risk"));
        assertEquals(102L, RiskResultBusiness.getDataById(6L, "id,runorg").getLong("runorg.id"));
        assertNull(RiskResultBusiness.getDataById(99L));
        assertNull(RiskResultBusiness.queryDataById(99L, "id"));
        // Org 101, risk 10 and January to February give rows 1, 2 and 8 whatever their status or
        // datestring. Row 4 (April) and row 6 (org 102) fall outside.
        assertEquals(Arrays.asList(1L, 2L, 8L), ids(RiskResultBusiness.getRiskRunResult(Arrays.asList(101L), Arrays.asList(10L),
                DataStore.toDate("2024-01-01"), DataStore.toDate("2024-02-29"), "id")));
    }

    /**
     * Waits on every future the pool returns, so the task has finished writing to the map; get()
     * rethrows any task failure. It then returns the sorted ids of all rows in the map.
     */
    static List<Long> submit(Task<?> task, ConcurrentHashMap<String, List<DynamicObject>> map) throws Exception {
        for (Future<Object> future : ThreadPoolsService.getInstance().submitReturnFuture(task)) {
            future.get();
        }
        return ids(map.values().stream().flatMap(List::stream).collect(Collectors.toList()));
    }

    // Other modules submit these query tasks: the element results of the same org, period, element
    // and use type; the open risk results whose risk reads that element (not 8, DONE).
    @Test
    void parallelLookupsByElementResult() throws Exception {
        // Element result template; row 51 changes the use type to '0', and row 52 changes the
        // month part of both dates from 01 to 02.
        String e = "{id:50,org:101,elementdef:40,usetype:'1',startdata:'2024-01-01',enddata:'2024-01-31'},";
        // Removes RESULTS' closing brace and appends the element result entity, so both fixtures
        // are loaded into one store.
        data(RESULTS.substring(0, RESULTS.length() - 1) + ",tdm_element_result:[" + e + e.replace("50", "51").replace("'1'", "'0'")
                + e.replace("50", "52").replace("-01-", "-02-") + "]}");
        List<ElementCalculateResultDo> elements = Collections.singletonList(element("2024-01-01", "2024-01-31"));
        ConcurrentHashMap<String, List<DynamicObject>> map = new ConcurrentHashMap<>();
        // Only 50 matches on org, element, use type '1' and January; 51 differs in use type and 52
        // in period.
        assertEquals(Arrays.asList(50L), submit(new ElementResultQueryTask(elements, "1", map, "id"), map));
        // The map is reused, so it is emptied first; otherwise row 50 would appear in the next
        // result.
        map.clear();
        // With one January element result, row 2 (February) is outside the period, unlike in the
        // Jan-Mar lookup above.
        assertEquals(Arrays.asList(1L), submit(new RiskResultQueryByElementCalculateResultTask(elements, "1", map, "id"), map));
    }
}
