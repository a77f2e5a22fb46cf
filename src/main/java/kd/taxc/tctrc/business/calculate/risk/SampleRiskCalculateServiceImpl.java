/*
 * Computes sampling-risk results for a batch of calculation parameters. It first runs batch
 * queries and builds three maps that the main loop shares: item rows per risk id, custom
 * datasource rows per datasource id, and risk objects per risk id. It then handles each distinct
 * result id. For every item row of that risk it fetches the custom datasource data, builds a
 * result record holding key/value entries for the selected fields, and folds in whether the item
 * matched. The folded verdict decides between the risk level from the first item row and the
 * non-risk values. Messages from the data fetches collect in one joiner that is logged once at the
 * end.
 */
package kd.taxc.tctrc.business.calculate.risk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tctrc.business.riskdefinition.RiskDefinitionBusiness;
import kd.taxc.tctrc.business.tctb.CustomDatasourceBusiness;
import kd.taxc.tctrc.common.datawarehouse.ElementFetchDataHelper;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.entity.calculate.RiskCalculateParamDo;
import kd.taxc.tctrc.common.entity.calculate.RiskCalculateResultDo;
import kd.taxc.tctrc.common.enums.RiskResultLevelEnum;
import kd.taxc.tctrc.common.enums.RiskTypeEnum;
import kd.taxc.tctrc.common.util.StringUtil;

/**
 * Sampling-risk implementation of RiskCalculateService; it keeps no state between calls.
 */
public class SampleRiskCalculateServiceImpl implements RiskCalculateService {
    private static final Log logger = LogFactory.getLog(SampleRiskCalculateServiceImpl.class);

    /**
     * Returns one result per distinct result id, in the order of first appearance in the parameter
     * list.
     */
    @Override
    public List<RiskCalculateResultDo> calculateRiskResult(List<RiskCalculateParamDo> riskCalculateParams) {
        // 获取风险id和风险条目映射
        DynamicObjectCollection riskEntities = queryRiskEntities(riskCalculateParams);
        // Each risk id's rows pass through getRiskLevelRows before being stored. An id with no
        // rows, or an empty list after that step, leads to the non-risk branch below.
        Map<Long, List<DynamicObject>> riskIdEntityMap = riskEntities.stream().collect(Collectors.groupingBy(p -> p.getLong("id"),
                Collectors.collectingAndThen(Collectors.toList(), RiskDefinitionBusiness::getRiskLevelRows)));

        // 获取自定义数据源信息 接口ID-数据源实体
        Map<String, List<DynamicObject>> customDataSourceMap = getCustomDataSourceMap(riskEntities);

        // 获取风险id和风险对象映射
        Map<Long, DynamicObject> riskIdRiskObjectMap = getRiskIdRiskObjectMap(riskCalculateParams);

        // 计算结果列表
        List<RiskCalculateResultDo> result = new ArrayList<>(16);

        // Shared across every parameter and every item row so that all fetch messages end in a
        // single log entry, separated by CRLF.
        StringJoiner joiner = new StringJoiner("\r\n");

        // Deduplicates by result id: the first parameter carrying a given id wins and later ones
        // are skipped without any result.
        Set<String> resultIds = new HashSet<>(riskCalculateParams.size());
        for (RiskCalculateParamDo riskCalculateParam : riskCalculateParams) {
            if (resultIds.contains(riskCalculateParam.getResultId())) {
                continue;
            }
            resultIds.add(riskCalculateParam.getResultId());
            RiskCalculateResultDo riskCalculateResult = new RiskCalculateResultDo();

            riskCalculateResult.setResultId(riskCalculateParam.getResultId());
            riskCalculateResult.setRunOrg(riskCalculateParam.getRunOrg());
            riskCalculateResult.setAssignOrg(riskCalculateParam.getAssignOrg());
            riskCalculateResult.setPlanNumber(riskCalculateParam.getPlanNumber());
            riskCalculateResult.setStartDate(riskCalculateParam.getStartDate());
            riskCalculateResult.setEndDate(riskCalculateParam.getEndDate());
            riskCalculateResult.setDateString(riskCalculateParam.getDateString());
            // Stays null when the risk id was not returned by getRiskByIds.
            riskCalculateResult.setRiskObject(riskIdRiskObjectMap.get(riskCalculateParam.getRiskId()));

            List<DynamicObject> riskEntries = riskIdEntityMap.get(riskCalculateParam.getRiskId());

            // A risk without item rows is reported as non-risk, and its record, value and filter
            // lists are never set.
            if (CollectionUtils.isEmpty(riskEntries)) {
                // 填充非风险的字段信息 风险等级 风险得分 json 风险描述
                setNonRiskFieldValue(riskCalculateResult);

                // 非风险的计算结果
                result.add(riskCalculateResult);
                continue;
            }

            // 所有条目均使用第一个条目的公共信息
            setRiskCalculateResultDoCommonFieldValue(riskCalculateResult, riskEntries.get(0));

            // 记录值字段 供显示用
            List<String> recordValueList = new ArrayList<>(16);
            // These lists are attached before the loop and filled in place by
            // fillResultRecordList, so values from all item rows of this risk accumulate in one
            // list.
            riskCalculateResult.setRecordValueList(recordValueList);

            List<String> filterFieldValueList = new ArrayList<>(16);
            riskCalculateResult.setFilterFieldValueList(filterFieldValueList);

            List<DynamicObject> resultRecordList = new ArrayList<>(16);
            riskCalculateResult.setResultRecords(resultRecordList);
            // 获取是否有风险 默认为 null
            Boolean isRisk = null;
            // The verdict is an AND over all item rows: null until the first row is seen, and once
            // false it stays false. Data is still fetched for later rows because their records and
            // values must be filled.
            for (DynamicObject riskEntry : riskEntries) {
                // 获取自定义数据源的值
                DynamicObjectCollection customDatasourceData = queryCustomDataSourceData(riskCalculateParam, riskEntry, customDataSourceMap, joiner);

                // The datasource lookup key is the json's "tableid" as a string, which matches the
                // string keys built in getCustomDataSourceMap. With empty json the key is null and
                // no datasource list is found.
                Map<String, String> ruleMap = parseSamplingItemJson(riskEntry.getString("json"));
                // 填充并设置风险计算结果 DynamicObject 实体信息 包含 风险项、本期值和内容等信息, 保存列表
                fillResultRecordList(riskEntry,
                        customDataSourceMap.get(ruleMap.get("tableid")),
                        customDatasourceData,
                        resultRecordList,
                        recordValueList,
                        filterFieldValueList,
                        riskCalculateParam.getResultId());
                // 填充风险计算的 计算结果是否风险信息 逻辑 风险存在的需要有数据才是有风险的 风险不存在的需要没有数据才是有风险的
                String exist = riskEntry.getString("exist");
                // An empty exist flag is treated as "1", meaning data must be present for the item
                // to count as a risk.
                if (StringUtils.isEmpty(exist)) {
                    exist = "1";
                }
                // 所有风险条目都是风险,则单个风险才是风险
                if (!Boolean.FALSE.equals(isRisk)) {
                    // Example: exist "1" with 3 fetched rows gives true, and exist "0" with no
                    // rows gives true. Exist "1" with no rows gives false, as does any exist value
                    // other than "1" or "0".
                    isRisk = ("1".equals(exist) && !CollectionUtils.isEmpty(customDatasourceData))
                            || ("0".equals(exist) && CollectionUtils.isEmpty(customDatasourceData));
                }
            }
            // A single empty value among all collected filter-field values marks the whole result.
            if (filterFieldValueList.stream().anyMatch(StringUtil::isEmpty)) {
                riskCalculateResult.setEmptyField(true);
            }
            // Fallback so the following toString and unboxing never see null.
            if (null == isRisk) {
                isRisk = Boolean.FALSE;
            }
            // The combined verdict is stamped on every record, including records whose own item
            // matched on its own.
            for (DynamicObject resultRecord : resultRecordList) {
                resultRecord.set("isrisk", isRisk);
            }
            // Stored as the text "true" or "false".
            riskCalculateResult.setResult(isRisk.toString());
            // 填充非风险的字段信息 风险等级 风险得分 json 风险描述
            if (!isRisk) {
                setNonRiskFieldValue(riskCalculateResult);
            }

            // 本次任务下每个风险的计算结果
            result.add(riskCalculateResult);
        }
        // Logs only when some fetch added a message.
        if (joiner.length() > 0) {
            logger.info(joiner.toString());
        }
        return result;
    }

    /**
     * 查询风险信息
     *
     * @param riskCalculateParams 风险计算参数
     * @return 风险实体数据集合
     */
    private DynamicObjectCollection queryRiskEntities(List<RiskCalculateParamDo> riskCalculateParams) {
        // A set, so a risk repeated across parameters is queried once.
        Set<Long> riskIds = riskCalculateParams.stream().map(RiskCalculateParamDo::getRiskId).collect(Collectors.toSet());
        // The entryentity and risklevelentryentity aliases flatten both nested entries into rows.
        // Each returned row carries item fields (exist, title, tableid, text, fieldid, json)
        // together with level fields (rlevel, riskscore).
        return RiskDefinitionBusiness.queryRiskByIds(RiskTypeEnum.SAMPLING.getFormid(), riskIds,
                "id,risklevel,variableids,caltype,suggestion,entryentity.exist as exist,entryentity.title as title, " +
                        "entryentity.tableid as tableid,entryentity.text as text,entryentity.fieldid as fieldid, entryentity.json_tag as json, " +
                        "risklevelentryentity.rlevel as rlevel," +
                        "risklevelentryentity.riskscore as riskscore");
    }

    /**
     * 获取自定义数据源信息 接口ID-数据源实体
     *
     * @param riskEntities 风险实体数据集合
     * @return 接口ID-数据源实体
     */
    private Map<String, List<DynamicObject>> getCustomDataSourceMap(DynamicObjectCollection riskEntities) {
        // Rows with empty json contribute 0L. Otherwise "tableid" must parse as a long, or
        // Long.parseLong throws and the whole calculation fails.
        Set<Long> tableIds = riskEntities.stream().map(p -> {
            Map<String, String> ruleMap = parseSamplingItemJson(p.getString("json"));
            if (CollectionUtils.isEmpty(ruleMap)) {
                return 0L;
            }
            return Long.parseLong(ruleMap.get("tableid"));
        }).collect(Collectors.toSet());

        DynamicObjectCollection customDatasourceCollection = CustomDatasourceBusiness.queryCustomDatasourceById(tableIds, "id,name," +
                "type,subname as zbsubname,ischild,entryentity.id,entryentity.fieldsubname,entryentity.fieldname,entryentity.orgstate,entryentity.datastate," +
                "entryentity.yearstate,entryentity.monthstate");

        // The query selects field-entry columns, so one datasource can yield several rows.
        // Grouping by the id string keeps all of them under one key, and each row still exposes
        // its own entryentity.* values.
        return customDatasourceCollection.stream().collect(Collectors.groupingBy(p -> p.getString("id")));
    }

    /**
     * Empty or null json gives an empty map, so callers can look up keys without a null check.
     * Other input is read as an untyped JSON map.
     */
    private Map<String, String> parseSamplingItemJson(String json) {
        if (StringUtils.isEmpty(json)) {
            return new HashMap<>(0);
        }
        return SerializationUtils.fromJsonString(json, Map.class);
    }

    /**
     * 获取风险id和风险对象映射
     *
     * @param riskCalculateParams 风险计算参数
     * @return 风险id-风险对象
     */
    private Map<Long, DynamicObject> getRiskIdRiskObjectMap(List<RiskCalculateParamDo> riskCalculateParams) {
        Set<Long> riskIds = riskCalculateParams.stream().map(RiskCalculateParamDo::getRiskId).collect(Collectors.toSet());
        // Collectors.toMap throws IllegalStateException if two returned objects share an id.
        DynamicObject[] riskObjects = RiskDefinitionBusiness.getRiskByIds("tctrc_risk_definition", riskIds);
        return Arrays.stream(riskObjects).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
    }

    /**
     * Fetches the data for one item row using its parsed json rules. The shared joiner is passed
     * along to the helper.
     */
    private DynamicObjectCollection queryCustomDataSourceData(RiskCalculateParamDo riskCalculateParam,
                                                              DynamicObject riskEntity,
                                                              Map<String, List<DynamicObject>> customDataSourceMap,
                                                              StringJoiner joiner) {
        Map<String, String> ruleMap = parseSamplingItemJson(riskEntity.getString("json"));

        return ElementFetchDataHelper.getInstance().fetchDataForSampleRisk(riskCalculateParam, customDataSourceMap, ruleMap, joiner);
    }

    /**
     * 创建风险计算结果辅助 DynamicObject 实体，包含 风险项、本期值和内容等信息
     *
     * @param riskEntry 风险项
     * @param resultId  结果id
     * @return 风险计算结果辅助 DynamicObject 实体
     */
    private DynamicObject createNewResultRecord(DynamicObject riskEntry, String resultId) {
        // Builds an unsaved tctrc_result_records object that copies the item row's identifying
        // fields. The json alias is stored under json_tag.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("tctrc_result_records");
        record.set("resultid", resultId);
        record.set("exist", riskEntry.get("exist"));
        record.set("title", riskEntry.getString("title"));
        record.set("text", riskEntry.getString("text"));
        record.set("json_tag", riskEntry.getString("json"));
        record.set("fieldid", riskEntry.getString("fieldid"));
        record.set("tableid", riskEntry.get("tableid"));

        return record;
    }

    /**
     * 填充非风险的字段信息 风险等级 风险得分 json 风险描述
     *
     * @param riskCalculateResult 风险计算结果
     */
    private void setNonRiskFieldValue(RiskCalculateResultDo riskCalculateResult) {
        // Non-risk results carry only the NON_RISK level code. Score, description and json are
        // blanked rather than left from the risk definition.
        riskCalculateResult.setRiskLevel(RiskResultLevelEnum.NON_RISK.getCode());
        riskCalculateResult.setRiskScore("");
        riskCalculateResult.setRiskDesc("");
        riskCalculateResult.setJson("");
    }

    /**
     * 设置风险计算结果的公共字段信息 风险等级 风险得分 json 风险描述
     *
     * @param riskCalculateResult 风险计算结果
     * @param riskEntry           风险项
     */
    private void setRiskCalculateResultDoCommonFieldValue(RiskCalculateResultDo riskCalculateResult, DynamicObject riskEntry) {
        String riskLevel = riskEntry.getString("risklevel");

        riskCalculateResult.setRiskLevel(riskLevel);
        riskCalculateResult.setRiskScore(riskEntry.getString("riskscore"));
        // The json field receives the text description of the level enum found for the risk level
        // code.
        riskCalculateResult.setJson(RiskResultLevelEnum.getEnumByCode(riskLevel).getName().getDescription());
        riskCalculateResult.setRiskDesc(riskEntry.getString("suggestion"));
    }

    /**
     * 1、创建风险计算结果辅助 DynamicObject 实体并加入结果记录列表
     * 2、为风险配置中选到的属性新增结果记录子实体
     * 3、展示使用的属性就是风险配置中的 属性信息
     * 4、只有风险配置中选到的属性才会被用来记录到记录值字段
     *
     * @param riskEntry                风险配置项
     * @param customDatasourceEntries  自定义数据源实体对象
     * @param customDatasourceData     自定义数据源值
     * @param resultRecordList         结果记录辅助列表 单个
     * @param recordValueList          结果记录值列表
     * @param filterFieldValueList     sql过滤字段值列表
     * @param resultId                 结果id
     */
    private void fillResultRecordList(DynamicObject riskEntry, List<DynamicObject> customDatasourceEntries, DynamicObjectCollection customDatasourceData, List<DynamicObject> resultRecordList, List<String> recordValueList, List<String> filterFieldValueList, String resultId) {
        // 创建一个新的结果记录并设置基础信息
        DynamicObject resultRecord = createNewResultRecord(riskEntry, resultId);
        // The record is added before the empty-data check, so every item row yields exactly one
        // record, with no entries when nothing was fetched.
        DynamicObjectCollection resultRecordEntries = resultRecord.getDynamicObjectCollection("entryentity");
        resultRecordList.add(resultRecord);

        if (CollectionUtils.isEmpty(customDatasourceData)) {
            return;
        }

        // 获取风险项的字段ID 和 自定义数据源对象
        List<String> fieldIds = Arrays.stream(riskEntry.getString("fieldid").split(",")).collect(Collectors.toList());
        // Keeps only datasource rows whose field entry id appears in the item's comma-separated
        // fieldid. For example, "101,102" keeps rows whose entryentity.id is "101" or "102".
        List<DynamicObject> customDatasourceList = customDatasourceEntries.stream().filter(p -> fieldIds.contains(p.getString("entryentity.id"))).collect(Collectors.toList());
        // 获取字段名称
        List<String> fieldNames = getFieldName(customDatasourceList);
        // "id" is added so each fetched row's id is also recorded as a value and as a key/value
        // entry.
        fieldNames.add("id");
        // sql过滤字段
        List<String> filterFieldNameList = ElementSqlService.getFilterFieldNameList(riskEntry.getString("json"));
        // Every fetched row is read through the first row's property set, so all rows are treated
        // as having the same type.
        DataEntityPropertyCollection customDatasourceProperties = customDatasourceData.get(0).getDataEntityType().getProperties();
        // 遍历自定义数据源数据并填充结果记录值以及子实体信息
        for (DynamicObject customDatasourceDatum : customDatasourceData) {
            // Filter-field values are collected for every property in the filter list, whether or
            // not it is selected. Only selected names produce record values and sub-entries. For
            // example, 2 rows with the selected field "amount" give 4 entries: amount and id for
            // each row.
            for (IDataEntityProperty customDatasourceProperty : customDatasourceProperties) {
                String propertyName = customDatasourceProperty.getName();
                String propertyValue = customDatasourceDatum.getString(propertyName);
                if (filterFieldNameList.contains(propertyName)) {
                    filterFieldValueList.add(propertyValue);
                }
                if (!fieldNames.contains(propertyName)) {
                    continue;
                }
                recordValueList.add(propertyValue);

                // 新增风险配置结果记录辅助对象-子实体
                DynamicObject resultRecordEntry = resultRecordEntries.addNew();
                // index holds the source row's id, so entries from the same row can be grouped
                // back together.
                resultRecordEntry.set("index", customDatasourceDatum.get("id"));
                resultRecordEntry.set("key", propertyName);
                resultRecordEntry.set("value", propertyValue);
            }
        }
    }

    /**
     * 从自定义数据源字段列表中获取对应的字段名称列表
     *
     * @param customDatasourceList 自定义数据源动态对象列表
     * @return 字段名称列表
     */
    private List<String> getFieldName(List<DynamicObject> customDatasourceList) {
        // Builds the property names under which selected fields appear in the fetched data.
        List<String> result = new ArrayList<>();
        for (DynamicObject customDatasourceEntry : customDatasourceList) {
            boolean isChild = customDatasourceEntry.getBoolean("ischild");
            String subName = customDatasourceEntry.getString("zbsubname");
            String fieldSubName = customDatasourceEntry.getString("entryentity.fieldsubname");
            String fieldName = customDatasourceEntry.getString("entryentity.fieldname");
            // A field of a child datasource is qualified only when its sub-entity equals the
            // datasource's subname. For example, subname "entry", fieldsubname "entry" and
            // fieldname "amount" give "entry.amount"; any other case gives the bare "amount".
            if (isChild && fieldSubName.equals(subName)) {
                result.add(subName + "." + fieldName);
            } else {
                result.add(fieldName);
            }
            // 特殊处理会计科目和会计账簿类型字段
            if (StringUtil.equals("gl_voucher", customDatasourceEntry.getString("name")) && (StringUtil.equals("bd_accountview", fieldSubName) || StringUtil.equals("bd_accountbookstype", fieldSubName))) {
                result.add(subName + "." + fieldName);
            }
        }
        return result;
    }
}
