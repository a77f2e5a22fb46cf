/*
 * Tests record locks, held as bos_mutex rows per object id and entity, with two users. requireLock
 * and the requestMutexLock pair take a lock, checkLock reports another user's lock, and
 * releaseLock frees a lock for its holder only. view is a method reference that appends each tip
 * the code shows to tips, so tests can read the messages, which begin with the holder's name.
 */
package kd.taxc.tctrc.business.network;

import static kd.taxc.tctrc.business.network.NetworkMutualExclusionBusiness.checkLock;
import static kd.taxc.tctrc.business.network.NetworkMutualExclusionBusiness.releaseLock;
import static kd.taxc.tctrc.business.network.NetworkMutualExclusionBusiness.requestMutexLock;
import static kd.taxc.tctrc.business.network.NetworkMutualExclusionBusiness.requestMutexLockNew;
import static kd.taxc.tctrc.business.network.NetworkMutualExclusionBusiness.requireLock;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;

class NetworkMutualExclusionBusinessTest {

    static final String E = "tctrc_handle_list";
    final List<String> tips = new ArrayList<>();
    final IFormView view = tips::add;

    @BeforeEach
    void data() {
        DataStore.clear();
        DataStore.loadJson("{bos_user:[{id:1,name:'Alice'},{id:2,name:'Bob'}]}");
        user(1);
    }

    static void user(long id) {
        RequestContext.get().setCurrUserId(id);
    }

    static int locks() {
        // Every lock is one bos_mutex row, so counting rows counts the held locks.
        return QueryServiceHelper.query("bos_mutex", "id", new QFilter[0]).size();
    }

    @Test
    void lockCheckAndRelease() {
        assertTrue(requireLock(view, "500", E, "handle"));
        assertFalse(checkLock("500", E, view)); // own lock
        user(2);
        assertTrue(checkLock("500", E, view));
        assertEquals(1, tips.size());
        assertTrue(tips.get(0).startsWith("Alice"));
        // While user 1 holds the lock, user 2 can neither take it nor release it, and the single
        // row stays.
        assertFalse(requireLock(view, "500", E, "handle"));
        assertFalse(releaseLock("500", E)); // not the holder
        assertEquals(1, locks());
        user(1);
        assertTrue(releaseLock("500", E));
        assertEquals(0, locks());
        // A second release finds no lock and returns false. An empty id neither reports a lock nor
        // creates one.
        assertFalse(releaseLock("500", E));
        assertFalse(checkLock("", E, view));
        assertFalse(requireLock(view, "", E, "handle"));
        assertEquals(0, locks());
    }

    // true: blocked by another user (tip shown); false: not blocked (lock taken or nothing to lock).
    @Test
    void requestMutexLocks() {
        assertFalse(requestMutexLock(view, "600", E, "handle"));
        assertFalse(requestMutexLockNew(view, "700", E, "modify"));
        assertEquals(2, locks());
        // Asking again for one's own lock is not blocked and adds no row.
        assertFalse(requestMutexLock(view, "600", E, "handle")); // own lock again
        user(2);
        assertTrue(requestMutexLock(view, "600", E, "handle"));
        assertTrue(requestMutexLockNew(view, "700", E, "modify"));
        assertEquals(2, tips.size());
        assertTrue(tips.get(0).startsWith("Alice") && tips.get(1).startsWith("Alice"));
        // Id "0", an empty entity or an empty id count as nothing to lock: the calls return false
        // and the row count stays at 2.
        assertFalse(requestMutexLock(view, "0", E, "handle"));
        assertFalse(requestMutexLock(view, "601", "", "handle"));
        assertFalse(requestMutexLockNew(view, "", E, "modify"));
        assertFalse(requestMutexLockNew(view, "0", E, "modify"));
        assertEquals(2, locks());
    }
}
