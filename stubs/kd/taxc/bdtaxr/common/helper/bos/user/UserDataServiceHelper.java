// Replacement of the tax base module's user queries (kd.taxc.bdtaxr), working over the stand-in store.
package kd.taxc.bdtaxr.common.helper.bos.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Users: bos_user rows.
 */
public class UserDataServiceHelper {

    /**
     * The user's name; a failed result when there is no such user.
     */
    public static TaxResult<String> queryUserNameByIds(Long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "name", new QFilter[]{new QFilter("id", "=", userId)});
        return user == null ? TaxResult.<String>fail() : TaxResult.success(user.getString("name"));
    }
}
