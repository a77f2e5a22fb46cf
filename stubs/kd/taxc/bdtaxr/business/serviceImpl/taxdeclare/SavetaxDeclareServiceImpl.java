// Replacement of the tax base module's declaration service (kd.taxc.bdtaxr), working over the stand-in store.
package kd.taxc.bdtaxr.business.serviceImpl.taxdeclare;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.service.taxdeclare.SavetaxDeclareService;

/**
 * Stores risk items as bdtaxr_risk_item rows (org, startdate, enddate, templatetype).
 */
public class SavetaxDeclareServiceImpl implements SavetaxDeclareService {

    /**
     * One bdtaxr_risk_item row per template type id of each row, all saved together.
     */
    @Override
    public void saveRiskItem(List<Object[]> rows) {
        List<DynamicObject> items = new ArrayList<>();
        for (Object[] row : rows) {
            for (Object templateType : (List<?>) row[3]) {
                DynamicObject item = BusinessDataServiceHelper.newDynamicObject("bdtaxr_risk_item");
                item.set("org", row[0]);
                item.set("startdate", row[1]);
                item.set("enddate", row[2]);
                item.set("templatetype", templateType);
                items.add(item);
            }
        }
        SaveServiceHelper.save(items.toArray(new DynamicObject[0]));
    }
}
