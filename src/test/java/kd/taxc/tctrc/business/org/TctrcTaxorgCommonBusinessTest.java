/*
 * Tests the org lookups of TctrcTaxorgCommonBusiness on an org tree with tax-main rows. The
 * lookups cover taxpayer lists, children of an org, filters by org attribute, licence-checked and
 * permission-checked queries, and the F7 filter that fseven adds to an org list. Each test reloads
 * the store through data, which also makes user 1 current.
 */
package kd.taxc.tctrc.business.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;

class TctrcTaxorgCommonBusinessTest {

    /**
     * Org tree: 100 is a root over 101 and 102, 103 sits under 101, and 200 is a separate root.
     * Only 102 is not a tax org.
     */
    static final String ORGS = "bos_org:[{id:100,istaxorg:'1',enable:'1'},{id:101,parent:100,istaxorg:'1',enable:'1'},"
            + "{id:102,parent:100,istaxorg:'0',enable:'1'},{id:103,parent:101,istaxorg:'1',enable:'1'},"
            + "{id:200,istaxorg:'1',enable:'1'}]";

    static void data(String json) {
        DataStore.clear();
        DataStore.loadJson(json);
        RequestContext.get().setCurrUserId(1L);
    }

    // Taxpayers: 101, 102 (no tax org), 200; 103 is a tax main but no taxpayer.
    @Test
    void orgLookups() {
        data("{" + ORGS + ",tctb_tax_main:[{orgid:101,istaxpayer:'1',enable:'1',orgattr:[5]},"
                + "{orgid:102,istaxpayer:'1',enable:'1',orgattr:[6]},{orgid:103,istaxpayer:'0',enable:'1',orgattr:[5]},"
                + "{orgid:200,istaxpayer:'1',enable:'1',orgattr:[5]}]}");
        // tax orgs that are taxpayers
        assertEquals(Arrays.asList(101L, 200L), TctrcTaxorgCommonBusiness.getOrgTaxpayerLists());
        // taxpayers below 100 (itself included)
        assertEquals(Arrays.asList(101L, 102L), TctrcTaxorgCommonBusiness.queryChildOrgId(100L, "tctrc_risk_assign"));
        // Below 100, 101 and 102 are taxpayers whatever their tax-org flag, so the child query
        // keeps 102, which the taxpayer list drops; 200 lies outside the tree. Filtering by
        // attribute 5 leaves only 101, because 102 has attribute 6.
        assertEquals(Arrays.asList(101L), TctrcTaxorgCommonBusiness.queryOrgIdByOrgAttrAndParentOrg(
                Arrays.asList(5L), 100L, "tctrc_risk_assign"));
        // With explicit orgs, attribute 5 keeps 101 and 103 even though 103 is not a taxpayer. An
        // empty attribute list gives no orgs.
        assertEquals(Arrays.asList(101L, 103L), TctrcTaxorgCommonBusiness.queryOrgIdByAttrAndOrg(
                Arrays.asList(5L), Arrays.asList(101L, 102L, 103L)));
        assertTrue(TctrcTaxorgCommonBusiness.queryOrgIdByAttrAndOrg(Collections.emptyList(), Arrays.asList(101L)).isEmpty());
        // the licence refuses every org
        assertTrue(TctrcTaxorgCommonBusiness.getChildOrgByIsTaxpayerWithLicense(100L).isEmpty());
        // The permission-checked query comes back empty as well.
        assertTrue(TctrcTaxorgCommonBusiness.queryOrgIdWithPerm("tctrc", "tctrc_risk_assign", "47156aff000000ac").isEmpty());
    }

    @Test
    void orgF7Filter() {
        data("{" + ORGS + ",tctb_tax_main:[{orgid:101,istaxpayer:'1',enable:'1'}]}");
        ListShowParameter list = new ListShowParameter();
        // fseven sets the custom param orgFuncId to "40" on the list and adds a single org filter.
        TctrcTaxorgCommonBusiness.fseven(new BeforeF7SelectEvent(list), true, "1");
        assertEquals("40", list.getCustomParams().get("orgFuncId"));
        // every taxpayer is refused by the licence: the filter lets no org through
        List<QFilter> filters = list.getListFilterParameter().getQFilters();
        assertEquals(1, filters.size());
        // Running that filter against bos_org returns nothing, which shows it admits no org.
        assertTrue(QueryServiceHelper.query("bos_org", "id", filters.toArray(new QFilter[0])).isEmpty());

        // no taxpayer at all: no filter is added
        data("{" + ORGS + "}");
        list = new ListShowParameter();
        // With no tax-main rows, even with null arguments, fseven adds no filter.
        TctrcTaxorgCommonBusiness.fseven(new BeforeF7SelectEvent(list), null, null);
        assertTrue(list.getListFilterParameter().getQFilters().isEmpty());
    }
}
