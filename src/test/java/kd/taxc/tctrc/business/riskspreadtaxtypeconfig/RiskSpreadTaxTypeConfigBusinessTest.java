/*
 * Checks that the enabled-config query returns only rows with enable '1'; row 2 ('0') and row 3,
 * which has no enable value, are left out.
 */
package kd.taxc.tctrc.business.riskspreadtaxtypeconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.orm.store.DataStore;

class RiskSpreadTaxTypeConfigBusinessTest {

    @Test
    void enabledConfigsOnly() {
        DataStore.clear();
        DataStore.loadJson("{tctrc_risk_taxtype_config:[{id:1,enable:'1'},{id:2,enable:'0'},{id:3},{id:4,enable:'1'}]}");
        RequestContext.get().setCurrUserId(1L);
        assertEquals(Arrays.asList(1L, 4L), RiskSpreadTaxTypeConfigBusiness.queryAllEnableData("id").stream()
                .map(r -> r.getLong("id")).sorted().collect(Collectors.toList()));
    }
}
