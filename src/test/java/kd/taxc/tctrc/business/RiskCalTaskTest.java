/*
 * Tests the scheduled risk calculation. loadRisk fills the data store with element and risk data
 * whose run list for org 100 falls due today. RiskCalTask then runs and, once the thread pools
 * settle, leaves no result because that org is refused. The test then calls RiskService.cal
 * directly on run list 400 for January 2024, the step the task takes for a licensed org, and
 * checks the single stored result field by field.
 */
package kd.taxc.tctrc.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.store.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.taxc.tctrc.common.task.RiskService;
import kd.taxc.tctrc.common.util.DateUtils;

public class RiskCalTaskTest {

    /** Element data plus a number risk over B1 and its run list (org 100) due today. */
    public static void loadRisk() throws Exception {
        DataStore.clear();
        DataStore.loadFile("src/test/resources/element/element.json");
        // The DAY placeholder in risk.json becomes today's day of month, for example "17" on the
        // 17th, so the run list is due on whatever day the test runs.
        String day = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        DataStore.loadJson(new String(Files.readAllBytes(Paths.get("src/test/resources/element/risk.json")), "UTF-8")
                .replace("DAY", day));
        RequestContext.get().setCurrUserId(7L);
    }

    /**
     * Counts every stored risk run result, with no filter.
     */
    public static int runResults() {
        return QueryServiceHelper.query("tctrc_risk_run_result", "id", null).size();
    }

    @Test
    void skipsRefusedOrgAndCalculatesBehindTheCheck() throws Exception {
        loadRisk();
        new RiskCalTask().execute(RequestContext.get(), new HashMap<>());
        // Calculation runs on pool threads. The test must wait for them to go quiet before
        // counting, or the count could miss results still being written.
        ThreadPools.awaitQuiet();
        assertEquals(0, runResults());

        // what the task does for a licensed org: RiskService.cal of the run list for its period
        DynamicObject[] runLists = BusinessDataServiceHelper.load(new Object[]{400L},
                EntityMetadataCache.getDataEntityType(RiskCalTask.RISK_RUN_LIST));
        RiskService.cal(null, new ArrayList<>(), runLists, DateUtils.stringToDate("2024-01-01"),
                DateUtils.stringToDate("2024-01-31"), "t", Boolean.TRUE, null);
        ThreadPools.awaitQuiet();
        DynamicObject[] results = BusinessDataServiceHelper.load("tctrc_risk_run_result", "id", null);
        assertEquals(1, results.length);
        DynamicObject r = results[0];
        // B1 for January = 1, in range [1, +inf) -> level 1
        assertEquals("1.0000 1 90 high 2024-01 300 100", r.getString("result") + " " + r.getString("rlevel.id") + " "
                + r.getString("riskscore") + " " + r.getString("riskdesc") + " " + r.getString("datestring") + " "
                + r.getString("risk.id") + " " + r.getString("runorg.id"));
    }
}
