package kd.taxc.tctrc.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 纳税主体（tctb_tax_main）
 */
public class TaxcMainServiceHelper {

    private static final String TAX_MAIN_ENTITY_NAME = "tctb_tax_main";

    /**
     * 启用的纳税主体组织id
     */
    public static List<Long> queryTaxcMainOrgIds() {
        QFilter filter = new QFilter("istaxpayer", "=", "1").and("enable", "=", "1");
        return queryOrgIds(new QFilter[]{filter});
    }

    /**
     * 带有任一指定组织属性的启用纳税主体组织id
     *
     * @param orgIds     限定的组织id，为空时不限定
     * @param orgAttrIds 组织属性id
     */
    public static List<Long> queryTaxcMainOrgIdsByOrgIdsAndOrgAttrIds(List<Long> orgIds, List<Long> orgAttrIds) {
        QFilter filter = new QFilter("orgattr.fbasedataid", "in", orgAttrIds).and("enable", "=", "1");
        if (orgIds != null && !orgIds.isEmpty()) {
            filter = filter.and("orgid", "in", orgIds);
        }
        return queryOrgIds(new QFilter[]{filter});
    }

    private static List<Long> queryOrgIds(QFilter[] filters) {
        // One org id per tax main, in query order.
        return QueryServiceHelper.query(TAX_MAIN_ENTITY_NAME, "orgid", filters).stream()
                .map(p -> p.getLong("orgid")).distinct().collect(Collectors.toList());
    }
}
