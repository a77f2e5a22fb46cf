/*
 * Checks that getDataByResultIdAndStatus returns the newest row for one result id and bill status.
 * For "7" and "A", rows 1, 2 and 3 qualify and row 2 (2024-01-02 09:00) is the latest. Row 4 has
 * status B, and row 5 belongs to another result.
 */
package kd.taxc.tctrc.business.handleentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.orm.store.DataStore;

class HandleEntityBusinessTest {

    @Test
    void latestHandleRecord() {
        DataStore.clear();
        DataStore.loadJson("{tctrc_risk_result_handle:[{id:1,resultid:'7',billstatus:'A',time:'2024-01-01 10:00:00'},"
                + "{id:2,resultid:'7',billstatus:'A',time:'2024-01-02 09:00:00'},{id:3,resultid:'7',billstatus:'A',time:'2023-12-31 09:00:00'},"
                + "{id:4,resultid:'7',billstatus:'B',time:'2024-01-03 09:00:00'},{id:5,resultid:'8',billstatus:'A',time:'2024-01-04 09:00:00'}]}");
        RequestContext.get().setCurrUserId(1L);
        assertEquals(2L, HandleEntityBusiness.getDataByResultIdAndStatus("7", "A", "id,time").getLong("id"));
        // A result id without rows gives null rather than an empty object.
        assertNull(HandleEntityBusiness.getDataByResultIdAndStatus("9", "A", "id"));
    }
}
