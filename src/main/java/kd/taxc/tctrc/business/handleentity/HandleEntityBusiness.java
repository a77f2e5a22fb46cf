/*
 * Passes the lookup of the latest handle record for a result and status through to
 * HandleEntityDao.
 */
package kd.taxc.tctrc.business.handleentity;

import kd.bos.dataentity.entity.DynamicObject;

public class HandleEntityBusiness {

    public static DynamicObject getDataByResultIdAndStatus(String resultId, String status, String selectProperties) {
        return HandleEntityDao.getDataByResultIdAndStatus(resultId, status, selectProperties);
    }
}
