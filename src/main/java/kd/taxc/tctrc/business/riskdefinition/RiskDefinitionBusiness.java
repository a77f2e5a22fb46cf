/*
 * Base type for risk-definition logic. Its static helpers load or query risk definitions of any
 * given entity by id, number or id list, choose an app id for a form, and narrow joined risk rows
 * to one risk level. Subclasses supply query for their own entity.
 */
package kd.taxc.tctrc.business.riskdefinition;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.utils.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;

/**
 * @Description: 风险定义
 */
public abstract class RiskDefinitionBusiness {

	/**
	 * Returns an empty string when parameter is empty. Otherwise the app id, or the service app id
	 * when that is empty, is read, but any value that differs from type is replaced by type. The
	 * result for a non-empty parameter is therefore type.
	 */
	public static String getAppid(FormShowParameter parameter, String type) {
		String appid = "";
		if (EmptyCheckUtils.isNotEmpty(parameter)) {
			appid = parameter.getAppId();
			if (EmptyCheckUtils.isEmpty(appid)) {
				appid = parameter.getServiceAppId();
			}
			if (!StringUtil.equals(type, appid)) {
				appid = type;
			}
		}
		return appid;
	}

	protected abstract DynamicObject[] query(Set<Long> ids);


	/**
	 * Loads the full object with all its fields, unlike the query methods, which return flat rows
	 * of selectFields.
	 */
	public static DynamicObject getDataById(String entityName, Long dataId) {
		return BusinessDataServiceHelper.loadSingle(dataId, entityName);
	}

	public static DynamicObjectCollection queryRiskByCode(String entityName, List<String> numbers, String selectFields) {
		QFilter filter = new QFilter("number", "in", numbers);
		return QueryServiceHelper.query(entityName, selectFields, new QFilter[]{filter});
	}

	public static DynamicObject[] getRiskByIds(String entityName, Collection<Long> riskIds) {
		// The id collection is copied into an array of its own size, and the entity's metadata
		// type tells load what to build.
		return BusinessDataServiceHelper.load(riskIds.toArray(new Long[riskIds.size()]), EntityMetadataCache.getDataEntityType(entityName));
	}

	/**
	 * Returns flat rows, one per combination of joined entries, which is the input
	 * getRiskLevelRows expects.
	 */
	public static DynamicObjectCollection queryRiskByIds(String entityName, Collection<Long> riskIds, String selectFields) {
		QFilter filter = new QFilter("id", "in", riskIds);
		return QueryServiceHelper.query(entityName, selectFields, new QFilter[]{filter});
	}

	/**
	 * A risk's rows from queryRiskByIds pair every condition entry with every risk-level entry.
	 * Keeps the rows of the level entry of the risk's own level (else of the first one), so each
	 * condition comes once, with that level's score.
	 */
	public static List<DynamicObject> getRiskLevelRows(List<DynamicObject> riskRows) {
		// riskRows must not be empty, because orElse evaluates get(0) even when a match exists.
		// Example: rows with rlevel A and B and a risk level of B keep only the B rows.
		String rlevel = riskRows.stream().filter(p -> StringUtil.equals(p.getString("risklevel"), p.getString("rlevel")))
				.findFirst().orElse(riskRows.get(0)).getString("rlevel");
		return riskRows.stream().filter(p -> StringUtil.equals(rlevel, p.getString("rlevel"))).collect(Collectors.toList());
	}
}
