/*
 * Checks that the risk calculation scheduled task uses a named distributed lock. If the lock is
 * already held, the task does nothing and leaves the lock held; after a normal run it releases the
 * lock. The fixture comes from the risk calculation task test, and no run results are expected in
 * either run.
 */
package kd.taxc.tctrc.business.scheduled;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.threads.ThreadPools;
import kd.taxc.tctrc.business.RiskCalTaskTest;

class RiskCalculateScheduledTaskTest {

    /**
     * Must be the same name the task locks on, or holding it here would not block the task.
     */
    private static final String LOCK = "risk_calculate_scheduled_task";

    @Test
    void heldLockSkipsAndRefusedOrgsAreNotCalculated() throws Exception {
        RiskCalTaskTest.loadRisk();
        try (DLock held = DLock.create(LOCK)) {
            assertTrue(held.tryLock());
            new RiskCalculateScheduledTask().execute(RequestContext.get(), new HashMap<>());
            ThreadPools.awaitQuiet();
            assertEquals(0, RiskCalTaskTest.runResults());
            // the skipped run did not release the test's lock
            assertFalse(DLock.create(LOCK).tryLock());
        }
        // due run list (day = today), its org refused by the licence: nothing calculated, lock released
        new RiskCalculateScheduledTask().execute(RequestContext.get(), new HashMap<>());
        ThreadPools.awaitQuiet();
        assertEquals(0, RiskCalTaskTest.runResults());
        try (DLock again = DLock.create(LOCK)) {
            assertTrue(again.tryLock());
        }
    }
}
