// Replacement of the tax base module's declaration service (kd.taxc.bdtaxr), working over the stand-in store.
package kd.taxc.bdtaxr.business.service.taxdeclare;

import java.util.List;

/**
 * Declaration service: keeps the risk items a declaration shows.
 */
public interface SavetaxDeclareService {

    /**
     * Stores the risk items; each row is [org id, start date, end date, list of template type ids].
     */
    void saveRiskItem(List<Object[]> rows);
}
