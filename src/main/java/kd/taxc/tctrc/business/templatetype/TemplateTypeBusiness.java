/*
 * Looks up a declaration-form type record by its number with a single-row query on
 * tctb_template_type, reading only the id column.
 */
package kd.taxc.tctrc.business.templatetype;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 申报表类型
 */
public class TemplateTypeBusiness {

    public static final String TEMPLATE_TYPE_ENTITY_NAME = "tctb_template_type";

    /**
     * 根据编码查询申报表类型id
     *
     * @return 申报表类型id；编码不存在时为 null
     */
    public static String queryTemplateTypeIdByNumber(String number) {
        DynamicObject templateType = QueryServiceHelper.queryOne(TEMPLATE_TYPE_ENTITY_NAME, "id",
                new QFilter[]{new QFilter("number", "=", number)});
        // queryOne yields null when no row matches, so callers must handle a null id.
        return templateType == null ? null : templateType.getString("id");
    }
}
