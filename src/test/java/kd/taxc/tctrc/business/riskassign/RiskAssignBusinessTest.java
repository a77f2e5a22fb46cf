/*
 * Checks two lookups on risk assignments against fixture rows: the sharing orgs of one plan row,
 * limited to the passed candidates, and an assignment found by its org. Sharing orgs come from the
 * plan's first sub-entry row in two ways: orgs listed by id, and orgs whose tax-main record has a
 * listed org attribute.
 */
package kd.taxc.tctrc.business.riskassign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.store.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class RiskAssignBusinessTest {

    @Test
    void sharingOrgsAndLookupByOrg() {
        DataStore.clear();
        DataStore.loadJson("{tctb_tax_main:[{orgid:102,enable:'1',orgattr:[5]},{orgid:105,enable:'1',orgattr:[5]},"
                + "{orgid:103,enable:'1',orgattr:[6]}],tctrc_risk_assign:[{id:50,org:100,planentity:["
                + "{subentryentity:[{mulsharingorg:[101,104],mulsharingorgattr:[5]},{mulsharingorg:[103]}]},{}]},"
                + "{id:51,org:200}]}");
        RequestContext.get().setCurrUserId(1L);
        DynamicObjectCollection plans = BusinessDataServiceHelper.loadSingle(50L, "tctrc_risk_assign")
                .getDynamicObjectCollection("planentity");
        // 101 shared by id; 104 is no candidate; 102 has attribute 5 (105 too, but is no candidate);
        // only the first sub-entry row counts (not 103)
        assertEquals(new HashSet<>(Arrays.asList(101L, 102L)), new HashSet<>(
                RiskAssignBusiness.getSharingOrgIds(plans.get(0), Arrays.asList(101L, 102L, 103L))));
        // The second plan row has no sub-entry rows, so even with a candidate the result is empty
        // rather than null.
        assertTrue(RiskAssignBusiness.getSharingOrgIds(plans.get(1), Arrays.asList(101L)).isEmpty());

        assertEquals(51L, RiskAssignBusiness.queryDataByOrgId(200L, "id").getLong("id"));
        // No assignment has org 300, so the lookup gives null rather than throwing.
        assertNull(RiskAssignBusiness.queryDataByOrgId(300L, "id"));
    }
}
