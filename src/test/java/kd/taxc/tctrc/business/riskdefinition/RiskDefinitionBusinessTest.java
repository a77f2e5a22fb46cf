/*
 * Checks the risk definition lookups by number, by id list and by single id, and reading an app id
 * from a form parameter. The lookups made through other entity names (a risk type form, a verify
 * form) are expected to return the same risk definition rows.
 */
package kd.taxc.tctrc.business.riskdefinition;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.store.DataStore;

class RiskDefinitionBusinessTest {

    @Test
    void riskLookups() {
        DataStore.clear();
        DataStore.loadJson("{tctrc_risk_definition:[{id:10,number:'R1'},{id:11,number:'R2'},{id:12,number:'R3'}]}");
        RequestContext.get().setCurrUserId(1L);
        assertEquals(Arrays.asList(10L, 12L), RiskDefinitionBusiness.queryRiskByCode("tctrc_risk_definition",
                Arrays.asList("R1", "R3"), "id").stream().map(r -> r.getLong("id")).sorted().collect(Collectors.toList()));
        // through a risk type form
        assertEquals(Arrays.asList("R2"), RiskDefinitionBusiness.queryRiskByIds("tctrc_risk_number", Arrays.asList(11L),
                "id,number").stream().map(r -> r.getString("number")).collect(Collectors.toList()));
        // Id 99 has no row and is dropped from the array, so it leaves no null entry.
        assertEquals(Arrays.asList("R1"), Arrays.stream(RiskDefinitionBusiness.getRiskByIds("tctrc_risk_definition",
                Arrays.asList(10L, 99L))).map(r -> r.getString("number")).collect(Collectors.toList()));
        assertEquals("R3", RiskDefinitionBusiness.getDataById("tctrc_risk_verify", 12L).getString("number"));

        // A null form parameter gives an empty string, and a parameter with no app id set gives
        // the passed default.
        assertEquals("", RiskDefinitionBusiness.getAppid(null, "tctrc"));
        assertEquals("tctrc", RiskDefinitionBusiness.getAppid(new FormShowParameter(), "tctrc"));
    }
}
