/*
 * Checks how run list rows are kept up to date from a risk assignment, and two run list lookups.
 * Saving an assignment is expected to remove its own earlier rows for a plan (sharingid 50, planid
 * '60') and leave rows of other assignments alone. A licence check decides whether a sharing org
 * gets new rows at all.
 */
package kd.taxc.tctrc.business.riskrunlist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class RiskRunListBusinessTest {

    static void data(String json) {
        DataStore.clear();
        DataStore.loadJson(json);
        RequestContext.get().setCurrUserId(1L);
    }

    // Org 101 under the assigning org 100 is a taxpayer shared by the plan (by id and by attribute),
    // but the licence refuses it: no row is added, the plan's stale row is deleted, another sharing's stays.
    @Test
    void saveByRiskAssignRefusedByLicence() {
        // Row 70 links to this assignment by sharingid 50 and to plan entry 60 by planid, held as
        // the string '60'; row 71 belongs to sharing 99.
        data("{bos_org:[{id:100},{id:101,parent:100}],"
                + "tctb_tax_main:[{orgid:101,istaxpayer:'1',enable:'1',orgattr:[5]}],"
                + "tctrc_risk_definition:[{id:10,month:'3',day:'15'}],"
                + "tctrc_risk_assign:[{id:50,org:100,planentity:[{id:60,name:'P',riskentity:[{riskid:10}],"
                + "subentryentity:[{mulsharingorg:[101],mulsharingorgattr:[5]}]}]}],"
                + "tctrc_risk_run_list:[{id:70,sharingid:50,risk:10,runorg:101,planid:'60'},"
                + "{id:71,sharingid:99,risk:10,runorg:101,planid:'61'}]}");
        // Loads the whole assignment, so the plan entries and their sub-entries are there for the
        // save.
        RiskRunListBusiness.saveRiskRunListByRiskAssign(BusinessDataServiceHelper.loadSingle(50L, "tctrc_risk_assign"));
        // The empty filter array reads every run list row, so the single id shows both that 70 is
        // gone and that no row was added.
        assertEquals(Arrays.asList(71L), QueryServiceHelper.query("tctrc_risk_run_list", "id", new QFilter[0])
                .stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
    }

    @Test
    void runListLookups() {
        data("{tctrc_risk_definition:[{id:10,enable:'1',taxtypemul:[30]},{id:11,enable:'0',taxtypemul:[30]},"
                + "{id:12,enable:'1',taxtypemul:[31]}],tctrc_risk_run_list:[{id:1,runorg:101,risk:10},"
                + "{id:2,runorg:101,risk:11},{id:3,runorg:102,risk:10},{id:4,runorg:101,risk:12},{id:5,runorg:103,risk:10}]}");
        // 2: risk disabled, 3: other org, 4: risk not asked for
        assertEquals(Arrays.asList(1L), RiskRunListBusiness.queryDataIdByRunOrgRiskId(101L, Arrays.asList(10L, 11L)));
        // 2: risk disabled, 4: other tax type, 5: other org
        assertEquals(Arrays.asList(1L, 3L), RiskRunListBusiness.queryEnableRiskDataByOrgIdTaxType(
                Arrays.asList(101L, 102L), Arrays.asList(30L), "id").stream().map(r -> r.getLong("id")).sorted()
                .collect(Collectors.toList()));
    }
}
