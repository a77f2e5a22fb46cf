/*
 * Reads tctrc_risk_result_handle records; getDataByResultIdAndStatus filters by result id and bill
 * status and keeps the newest match through loadData.
 */
package kd.taxc.tctrc.business.handleentity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HandleEntityDao {
    public static final String ENTITY_NAME = "tctrc_risk_result_handle";

    public static DynamicObject getDataByResultIdAndStatus(String resultId, String status, String selectProperties) {

        // One row, ordered by time descending, is the most recent matching handle record.
        int limit = 1;

        QFilter qFilter = new QFilter("resultid", QCP.equals, resultId).and("billstatus", QCP.equals, status);
        DynamicObject[] handleEntityArray = loadData(selectProperties, new QFilter[]{qFilter},
                "time desc", limit);
        // No match yields null rather than an empty object, so callers must check for it.
        if (handleEntityArray != null && handleEntityArray.length > 0) {
            return handleEntityArray[0];
        }

        return null;
    }

    /**
     * Returns a single record for the filters through loadSingle, with no ordering applied.
     */
    public static DynamicObject loadOneData(QFilter[] filterArgs){
        return BusinessDataServiceHelper.loadSingle(ENTITY_NAME, filterArgs);
    }

    public static DynamicObject[] loadData(String selectProperty, QFilter[] filterArgs, String orderBy, int limit) {
        return BusinessDataServiceHelper.load(ENTITY_NAME, selectProperty, filterArgs,
                orderBy, limit);
    }
}
