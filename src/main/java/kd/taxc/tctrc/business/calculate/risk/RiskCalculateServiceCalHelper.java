/*
 * Runs tax risk assessments for run plans or for stored results, and saves what they produce.
 * riskRunListCalculate turns each enabled plan's risk and date range into one calculation
 * parameter per period. It drops periods whose stored result is already done, reporting them in
 * the caller's error map, and gives each remaining parameter a result id, reusing a stored id or
 * generating a new one. riskRunResultRecalculate instead rebuilds parameters from stored results,
 * and both paths feed riskCalculate, which routes parameters by risk type to a calculation
 * service. riskCalculateResultSaveDb then writes results, result records and handle log rows in
 * one transaction and queues an asynchronous callback. transformParams separately turns results
 * into deduplicated org, period and template-type rows.
 */
package kd.taxc.tctrc.business.calculate.risk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BooleanEnum;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.tctrc.business.calculate.task.RiskResultUpdateCallBackTask;
import kd.taxc.tctrc.business.riskresult.RiskResultBusiness;
import kd.taxc.tctrc.business.riskrunlist.RiskRunListBusiness;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.entity.FilterElement;
import kd.taxc.tctrc.common.entity.calculate.RiskCalculateParamDo;
import kd.taxc.tctrc.common.entity.calculate.RiskCalculateResultDo;
import kd.taxc.tctrc.common.enums.DealResultEnum;
import kd.taxc.tctrc.common.enums.DealStatusEnum;
import kd.taxc.tctrc.common.enums.HandleEntityTypeEnum;
import kd.taxc.tctrc.common.enums.RiskHandleBillStatusEnum;
import kd.taxc.tctrc.common.enums.RiskHandleResultEnum;
import kd.taxc.tctrc.common.enums.RiskResultLevelEnum;
import kd.taxc.tctrc.common.enums.RiskTypeEnum;
import kd.taxc.tctrc.common.threadpools.ThreadPoolsService;
import kd.taxc.tctrc.common.util.CalUtils;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 风险评估计算 帮助类
 */
public class RiskCalculateServiceCalHelper {

    private static final Log logger = LogFactory.getLog(RiskCalculateServiceCalHelper.class);

    public static void riskRunListCalculate(List<Long> riskRunListIds, Date startDate, Date endDate, RunTypeEnum runType,
                                            Map<String, List<String>> errorInfoMap, HandleEntityTypeEnum handleEntityTypeEnum) {
        DynamicObject[] riskRunLists = RiskRunListBusiness.getDataByIds(riskRunListIds);
        Map<String, RiskCalculateParamDo> riskCalculateParamMap = new HashMap<>(16);
        Set<Long> runOrgIds = new HashSet<>(16);
        Set<Long> riskIds = new HashSet<>(16);
        for (DynamicObject riskRunList : riskRunLists) {
            DynamicObject riskObject = riskRunList.getDynamicObject("risk");
            // Risks whose enable flag equals the NO code are skipped before their ids are
            // collected, so they neither widen the result query below nor get a parameter.
            if (BooleanEnum.NO.getCode().equals(riskObject.getString("enable"))) {
                continue;
            }
            List<Map<String, Date>> riskCalDateList = getRiskCalDate(riskRunList, riskObject, startDate, endDate, runType);
            // A plan with no period, such as a scheduled run outside its run month, contributes no
            // org id, risk id or parameter.
            if (CollectionUtils.isEmpty(riskCalDateList)) {
                continue;
            }
            runOrgIds.add(riskRunList.getLong("runorg.id"));
            riskIds.add(riskObject.getLong("id"));
            for (Map<String, Date> dateMap : riskCalDateList) {
                // The end date is cut to the start of its day here, and getRiskCalculateParam
                // normalises it again with getDayFirst. Map keys come from
                // getRiskRunResultGroupKey, so a later period with the same key replaces an
                // earlier parameter.
                RiskCalculateParamDo riskCalculateParam = getRiskCalculateParam(riskRunList.getDynamicObject("runorg"), riskRunList.getString("plannumber"), riskRunList.getDynamicObject("assignorg"),
                        riskObject, dateMap.get("startdate"), DateUtils.getFirstDateOfDay(dateMap.get("enddate")));
                // The period label is also the last part of the grouping key, so it must match the
                // datestring held by stored result rows for those rows to be found and reused.
                riskCalculateParam.setDateString(getDateString(riskObject.getString("caltype"), dateMap.get("startdate"), dateMap.get("enddate")));
                riskCalculateParamMap.put(getRiskRunResultGroupKey(riskObject.getLong("id"), riskRunList.getLong("assignorg.id"), riskRunList.getLong("runorg.id"),
                                riskCalculateParam.getDateString()),
                        riskCalculateParam);
            }
        }
        // The query for stored results spans whole calendar years, from the first day of the start
        // date's year to the last day of the end date's year, for the collected run orgs and risks
        // only.
        List<DynamicObject> riskResults = RiskResultBusiness.getRiskRunResult(runOrgIds, riskIds, DateUtils.getFirstDateOfYear(startDate), DateUtils.getLastDateOfYear(endDate), "id,assignorg,plannumber,runorg,risk,runtime,risklevel,rlevel,riskscore,riskdesc,result,datestring,caltype,status,dealresult,startdate,lastupdateby,enddate,transmit,isemptyfield,isdenominatorzero,json");
        // Stored rows are keyed the same way as parameters; when two stored rows share a key the
        // first one is kept, which also avoids the duplicate-key exception toMap would otherwise
        // throw.
        Map<String, DynamicObject> riskResultMap = riskResults.stream().collect(Collectors.toMap(k -> getRiskRunResultGroupKey(k.getLong("risk.id"), k.getLong("assignorg.id"), k.getLong("runorg.id"), k.getString("datestring")), v -> v, (oldData, newData) -> oldData));
        // Must run before the id count below: it removes parameters whose stored result is done,
        // so those periods are neither recalculated nor given an id.
        verifyDoneStatusRiskRunResult(riskResultMap, riskCalculateParamMap, errorInfoMap);
        // Keys that still need a fresh id are the parameter keys minus the stored keys; e.g. 5
        // parameters of which 2 match stored rows need 3 new ids.
        Set<String> riskResultMapKeys = new HashSet<>(riskCalculateParamMap.size());
        riskResultMapKeys.addAll(riskCalculateParamMap.keySet());
        riskResultMapKeys.removeAll(riskResultMap.keySet());
        // Generates exactly as many ids as the loop below consumes, since the loop takes one for
        // each parameter key absent from riskResultMap and index never passes that count.
        long[] genRiskResultIds = DB.genLongIds("tctrc_risk_run_result", riskResultMapKeys.size());
        int index = 0;
        for (Map.Entry<String, RiskCalculateParamDo> riskCalculateParamEntry : riskCalculateParamMap.entrySet()) {
            RiskCalculateParamDo riskCalculateParam = riskCalculateParamEntry.getValue();
            if (riskResultMap.containsKey(riskCalculateParamEntry.getKey())) {
                // 已存在运行结果则沿用其ID
                riskCalculateParam.setResultId(riskResultMap.get(riskCalculateParamEntry.getKey()).getString("id"));
                continue;
            }
            riskCalculateParam.setResultId(String.valueOf(genRiskResultIds[index++]));
        }
        // The full stored list, including done rows, is passed on and serves as the set of rows to
        // update rather than insert when saving.
        riskCalculate(riskResults, riskCalculateParamMap.values(), runType, handleEntityTypeEnum);
    }

    /**
     * Recalculates stored results in place: each parameter reuses the row's own id, period dates
     * and datestring, so no id generation and no done-status check happen on this path.
     */
    public static void riskRunResultRecalculate(List<Long> riskRunResultIds, RunTypeEnum runType, HandleEntityTypeEnum handleEntityTypeEnum) {
        DynamicObject[] riskRunResultArray = RiskResultBusiness.getDataByIds(riskRunResultIds, "id,assignorg,plannumber,runorg,risk,runtime,risklevel,rlevel,riskscore,riskdesc,result,datestring,caltype,status,dealresult,startdate,lastupdateby,enddate,transmit,isemptyfield,isdenominatorzero,json");
        List<RiskCalculateParamDo> riskCalculateParams = new ArrayList<>(riskRunResultArray.length);
        for (DynamicObject riskRunResult : riskRunResultArray) {
            DynamicObject riskObject = riskRunResult.getDynamicObject("risk");
            RiskCalculateParamDo riskCalculateParam = getRiskCalculateParam(riskRunResult.getDynamicObject("runorg"), riskRunResult.getString("plannumber"), riskRunResult.getDynamicObject("assignorg"),
                    riskObject, riskRunResult.getDate("startdate"), riskRunResult.getDate("enddate"));
            riskCalculateParam.setResultId(riskRunResult.getString("id"));
            riskCalculateParam.setDateString(riskRunResult.getString("datestring"));
            riskCalculateParams.add(riskCalculateParam);
        }
        // The loaded rows double as the update targets in riskCalculateResultSaveDb.
        riskCalculate(Arrays.stream(riskRunResultArray).collect(Collectors.toList()), riskCalculateParams, runType, handleEntityTypeEnum);
    }

    /**
     * Each RiskTypeCalculateEnum constant receives only the parameters whose risk type it lists; a
     * parameter whose type matches no constant is never calculated and produces no result or saved
     * row.
     */
    public static void riskCalculate(List<DynamicObject> riskResults, Collection<RiskCalculateParamDo> riskCalculateParams, RunTypeEnum runType, HandleEntityTypeEnum handleEntityTypeEnum) {
        List<RiskCalculateResultDo> riskCalculateResults = new ArrayList<>(16);
        for (RiskTypeCalculateEnum riskTypeCalculateEnum : RiskTypeCalculateEnum.values()) {
            List<RiskCalculateParamDo> riskCalculateParamList = riskCalculateParams.stream().filter(p -> riskTypeCalculateEnum.getRiskTypes().contains(p.getRiskType())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(riskCalculateParamList)) {
                continue;
            }
            riskCalculateResults.addAll(riskTypeCalculateEnum.getRiskCalculateService().calculateRiskResult(riskCalculateParamList));
        }
        // Result ids not among the passed rows are looked up so that a row already in the database
        // is updated instead of being created again.
        Set<Long> riskResultIds = riskCalculateResults.stream().map(p -> Long.parseLong(p.getResultId())).collect(Collectors.toSet());
        Set<Long> queriedRiskResultIds = riskResults.stream().map(p -> p.getLong("id")).collect(Collectors.toSet());
        riskResultIds.removeAll(queriedRiskResultIds);
        DynamicObject[] riskResultArray = RiskResultBusiness.getDataByIds(riskResultIds, "id,assignorg,plannumber,runorg,risk,runtime,risklevel,rlevel,riskscore,riskdesc,result,datestring,caltype,status,dealresult,startdate,lastupdateby,enddate,transmit,isemptyfield,isdenominatorzero,json");
        // riskResults is extended in place, so the caller's list must accept additions.
        riskResults.addAll(Arrays.stream(riskResultArray).collect(Collectors.toList()));
        riskCalculateResultSaveDb(riskCalculateResults, riskResults, runType, handleEntityTypeEnum);
    }

    /**
     * 得到计算日期
     *
     * @param riskRunListObject 方案对象
     * @param riskObject        风险对象
     * @param startDate         开始日期
     * @param endDate           结束日期
     * @param runType           运行类型
     * @return 日期Map
     */
    private static List<Map<String, Date>> getRiskCalDate(DynamicObject riskRunListObject, DynamicObject riskObject, Date startDate, Date endDate, RunTypeEnum runType) {
        String calType = riskObject.getString("caltype");
        if (RunTypeEnum.SCHEDULED_CALCULATION == runType) {
            // Scheduled runs replace the requested range with the period chosen by
            // getScheduleActualDate; an empty map means the plan's run month does not match and no
            // period is calculated.
            Map<String, Date> actualDateMap = getScheduleActualDate(riskRunListObject, startDate, endDate, calType);
            if (MapUtils.isEmpty(actualDateMap)) {
                return new ArrayList<>(0);
            }

            // getScheduleActualDate uses camel-case startDate and endDate keys, unlike the
            // lower-case startdate and enddate keys of the lists returned by CalUtils.getCalDate.
            startDate = actualDateMap.get("startDate");
            endDate = actualDateMap.get("endDate");
        }
        // 申报模型触发运行 根据时间粒度得到往前偏移的日期
        else if (RunTypeEnum.DECLARATION_MODEL_CALCULATION == runType) {
            // Declaration runs first shift both bounds back by deviatedcount units of the risk's
            // cycle, treating a blank value as 0, and then fall through to the forward shift below
            // with the same count.
            int deviatedCount = EmptyCheckUtils.isEmpty(riskObject.getString("deviatedcount")) ? 0 : Integer.parseInt(riskObject.getString("deviatedcount"));
            startDate = DateUtils.stringToDate(TimeDeviatedEnum.getDeviatedDate(DateUtils.format(startDate), "-", deviatedCount, calType));
            endDate = DateUtils.stringToDate(TimeDeviatedEnum.getDeviatedDate(DateUtils.format(endDate), "-", deviatedCount, calType));
        }
        // Every run type, manual included, applies this forward shift by deviatedcount before
        // CalUtils.getCalDate splits the range into periods.
        int deviatedCount = riskObject.getInt("deviatedcount");
        String startDateStr = TimeDeviatedEnum.getDeviatedDate(DateUtils.format(startDate), "+", deviatedCount, calType);
        String endDateStr = TimeDeviatedEnum.getDeviatedDate(DateUtils.format(endDate),
                "+", deviatedCount, calType);
        return CalUtils.getCalDate(calType, DateUtils.stringToDate(startDateStr), DateUtils.stringToDate(endDateStr));
    }

    /**
     * 获得日期参数
     *
     * @param riskRunListObject 运行方案
     * @param startDate         开始日期
     * @param endDate           结束日期
     * @param calType           计算类型
     * @return 日期参数
     */
    private static Map<String, Date> getScheduleActualDate(DynamicObject riskRunListObject, Date startDate, Date endDate, String calType) {
        // runMonth is the plan's month field as text and must not be null for the season, year and
        // half-year branches, which call equals on it; month is the month of startDate.
        String runMonth = riskRunListObject.getString("month");
        int month = DateUtils.getMonthOfDate(startDate);
        Map<String, Date> result = new HashMap<>(2);
        // 按月计算运行
        if (TimeDeviatedEnum.TIME_DEVIATION_MONTH.getDeviatedType().equals(calType)) {
            // Monthly cycles are chosen on every call, covering the first day of the start month
            // to the last day of the end month.
            result.put("startDate", DateUtils.getFirstDateOfMonth(startDate));
            result.put("endDate", DateUtils.getLastDateOfMonth(endDate));
        }
        // 按季计算运行
        else if (TimeDeviatedEnum.TIME_DEVIATION_SEASON.getDeviatedType().equals(calType)) {
            // Runs only when the start month's position in its quarter equals runMonth, with a
            // remainder of 0 counting as position 3. E.g. May gives 5 % 3 = 2, so it runs when
            // runMonth is 2; June gives 0, so it runs when runMonth is 3.
            if (runMonth.equals(month % 3 + "") || (runMonth.equals("3") && (month % 3 == 0))) {
                result.put("startDate", DateUtils.getFirstDateOfSeason(startDate));
                result.put("endDate", DateUtils.getLastDateOfSeason(endDate));
            }
        }
        // 按年计算运行
        else if (TimeDeviatedEnum.TIME_DEVIATION_YEAR.getDeviatedType().equals(calType)) {
            // Yearly cycles run when runMonth equals the start month as a number; the start bound
            // is taken from the current system date, not from startDate.
            if (runMonth.equals(month + "")) {
                result.put("startDate", DateUtils.getFirstDateOfYear(new Date()));
                result.put("endDate", DateUtils.getLastDateOfYear(endDate));
            }
        }
        // 按半年计算运行
        else if (TimeDeviatedEnum.TIME_DEVIATION_HALF_YEAR.getDeviatedType().equals(calType)) {
            // Same rule as the quarter branch with a six-month cycle: month 12 gives 0 and matches
            // runMonth 6, month 8 gives 2 and matches runMonth 2; the start bound again comes from
            // the current date.
            if (runMonth.equals(month % 6 + "") || (runMonth.equals("6") && (month % 6 == 0))) {
                result.put("startDate", DateUtils.getFirstDateOfHalfYear(new Date()));
                result.put("endDate", DateUtils.getLastDateOfHalfYear(endDate));
            }
        }
        // A cycle not listed above, or a month that does not match, leaves the map empty, which
        // the caller treats as nothing to run.
        return result;
    }

    /**
     * 获取风险运行结果存储的日期字符串
     */
    private static String getDateString(String calType, Date startDate, Date endDate) {
        // These labels are stored as datestring and form part of the grouping key, so changing a
        // format stops new labels from matching rows already stored.
        if (TimeDeviatedEnum.TIME_DEVIATION_MONTH.getDeviatedType().equals(calType)) {
            return DateUtils.format(startDate, "yyyy-MM");
        } else if (TimeDeviatedEnum.TIME_DEVIATION_SEASON.getDeviatedType().equals(calType)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(endDate);
            // Calendar.MONTH is zero-based, so adding 1 and dividing by 3 gives the quarter for a
            // quarter-end month: March gives 1, June 2, September 3, December 4. The label pairs
            // the year of startDate with this number after a literal 0.
            int season = (calendar.get(Calendar.MONTH) + 1) / 3;
            return String.format(ResManager.loadKDString("%1$s年0%2$s季度",
                    "RiskCalculateServiceCalHelper_0",
                    "taxc-tctrc-business",
                    new Object[0]),
                    DateUtils.format(startDate, "yyyy"),
                    season);
        } else if (TimeDeviatedEnum.TIME_DEVIATION_YEAR.getDeviatedType().equals(calType)) {
            return String.format(ResManager.loadKDString("%s年度",
                    "RiskCalculateServiceCalHelper_1",
                    "taxc-tctrc-business",
                    new Object[0]), DateUtils.format(startDate, "yyyy"));
        } else if (TimeDeviatedEnum.TIME_DEVIATION_HALF_YEAR.getDeviatedType().equals(calType)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(endDate);
            // With the end month, June gives 6 / 6 = 1 and the first-half label; any other value,
            // such as 2 for December, gives the second-half label.
            int halfYear = (calendar.get(Calendar.MONTH) + 1) / 6;
            String halfYearStr = halfYear == 1 ? ResManager.loadKDString("上",
                    "RiskCalculateServiceCalHelper_2",
                    "taxc-tctrc-business",
                    new Object[0]) : ResManager.loadKDString("下",
                    "RiskCalculateServiceCalHelper_3",
                    "taxc-tctrc-business",
                    new Object[0]);
            return String.format(ResManager.loadKDString("%1$s年%2$s半年度",
                    "RiskCalculateServiceCalHelper_4",
                    "taxc-tctrc-business",
                    new Object[0]),
                    DateUtils.format(startDate, "yyyy"),
                    halfYearStr);
        }
        return "";
    }

    /**
     * 获取风险计算参数
     */
    private static RiskCalculateParamDo getRiskCalculateParam(DynamicObject runOrg, String planNumber,
                                                              DynamicObject assignOrg, DynamicObject riskObject,
                                                              Date startDate, Date endDate) {
        // Copies plan and risk data into a new parameter; the element id and code stay unset when
        // the risk has no element.
        RiskCalculateParamDo riskCalculateParam = new RiskCalculateParamDo();
        riskCalculateParam.setRunOrg(runOrg);
        riskCalculateParam.setRiskId(riskObject.getLong("id"));
        riskCalculateParam.setRiskCalculateCycle(riskObject.getString("caltype"));
        riskCalculateParam.setRiskType(riskObject.getString("risktype"));
        riskCalculateParam.setStartDate(startDate);
        riskCalculateParam.setEndDate(DateUtils.getDayFirst(endDate));
        riskCalculateParam.setAssignOrg(assignOrg);
        riskCalculateParam.setPlanNumber(planNumber);
        DynamicObject elementObject = riskObject.getDynamicObject("element");
        if (elementObject != null) {
            riskCalculateParam.setElementId(elementObject.getLong("id"));
            riskCalculateParam.setElementCode(elementObject.getString("number"));
        }
        if (RiskTypeEnum.VERIFY.getKey().equals(riskCalculateParam.getRiskType())) {
            // For verify-type risks each row of entryentity1 holds a JSON array in json_tag; all
            // rows are deserialised and flattened into one filter list in row order.
            List<FilterElement> filterElements = riskObject.getDynamicObjectCollection("entryentity1").stream()
                    .flatMap(p -> SerializationUtils.fromJsonStringToList(p.getString("json_tag"), FilterElement.class).stream())
                    .collect(Collectors.toList());
            riskCalculateParam.setFilterElements(filterElements);
        }
        return riskCalculateParam;
    }

    /**
     * Joins risk id, run org id and date string with underscores, e.g. risk 7 and org 42 give
     * 7_42_ followed by the period label; the assignOrgId argument does not enter the key.
     */
    private static String getRiskRunResultGroupKey(Long riskId, Long assignOrgId, Long runOrgId, String dateString) {
        return riskId + "_" + runOrgId + "_" + dateString;
    }

    /**
     * For each stored row whose status is done, removes the matching parameter and appends the
     * row's datestring to errorInfoMap under a localized message naming the risk number and run
     * org name; existing lists are extended, so entries accumulate across calls.
     */
    private static void verifyDoneStatusRiskRunResult(Map<String, DynamicObject> riskResultMap, Map<String, RiskCalculateParamDo> riskCalculateParamMap, Map<String, List<String>> errorInfoMap) {
        for (Map.Entry<String, DynamicObject> riskResultEntry : riskResultMap.entrySet()) {
            DynamicObject riskResultObject = riskResultEntry.getValue();
            if (!DealStatusEnum.DONE.getCode().equals(riskResultObject.getString("status"))) {
                continue;
            }
            riskCalculateParamMap.remove(riskResultEntry.getKey());
            String key = String.format(ResManager.loadKDString("风险名称“%1$s”，运行组织“%2$s”，",
                    "RiskCalculateServiceCalHelper_5",
                    "taxc-tctrc-business",
                    new Object[0]),
                    riskResultObject.getDynamicObject("risk").getString("number"),
                    riskResultObject.getDynamicObject("runorg").getString("name"));
            // A message key that is absent or mapped to an empty list starts a new list; the put
            // below stores the list either way.
            List<String> dateStringList = errorInfoMap.get(key);
            if (CollectionUtils.isEmpty(dateStringList)) {
                dateStringList = new ArrayList<>();
            }
            dateStringList.add(riskResultObject.getString("datestring"));
            errorInfoMap.put(key, dateStringList);
        }
    }

    /**
     * 风险计算结果保存DB
     */
    private static void riskCalculateResultSaveDb(List<RiskCalculateResultDo> riskCalculateResults, List<DynamicObject> riskRunResults,
                                                  RunTypeEnum runType, HandleEntityTypeEnum handleEntityTypeEnum) {
        // Rows are indexed by id text; ids must be unique here because toMap has no merge function
        // and throws on a duplicate.
        Map<String, DynamicObject> riskRunResultMap = riskRunResults.stream().collect(Collectors.toMap(k -> k.getString("id"), v -> v));
        List<DynamicObject> saveRiskRunResultList = new ArrayList<>(16);
        List<DynamicObject> updateRiskRunResultList = new ArrayList<>(16);
        List<Long> riskRunResultIds = new ArrayList<>(16);
        List<DynamicObject> riskResultRecordList = new ArrayList<>(16);
        List<DynamicObject> riskHandles = new ArrayList<>(16);
        for (RiskCalculateResultDo riskCalculateResult : riskCalculateResults) {
            riskRunResultIds.add(Long.parseLong(riskCalculateResult.getResultId()));
            DynamicObject riskRunResultObject;
            // A result whose id has a row in the map updates that row; otherwise a new row is
            // created with the id assigned earlier and the temp bill status, so that id becomes
            // the row's key.
            if (riskRunResultMap.containsKey(riskCalculateResult.getResultId())) {
                riskRunResultObject = riskRunResultMap.get(riskCalculateResult.getResultId());
                updateRiskRunResultList.add(riskRunResultObject);
            } else {
                riskRunResultObject = BusinessDataServiceHelper.newDynamicObject("tctrc_risk_run_result");
                riskRunResultObject.set("id", Long.parseLong(riskCalculateResult.getResultId()));
                riskRunResultObject.set("billstatus", RiskHandleBillStatusEnum.TEMP.getCode());
                saveRiskRunResultList.add(riskRunResultObject);
            }
            riskRunResultObject.set("risk", riskCalculateResult.getRiskObject());
            riskRunResultObject.set("json", riskCalculateResult.getJson());
            riskRunResultObject.set("runorg", riskCalculateResult.getRunOrg());
            riskRunResultObject.set("lastupdateby", RequestContext.get().getCurrUserId());
            riskRunResultObject.set("startdate", riskCalculateResult.getStartDate());
            riskRunResultObject.set("enddate", riskCalculateResult.getEndDate());
            riskRunResultObject.set("assignorg", riskCalculateResult.getAssignOrg());
            riskRunResultObject.set("runtime", new Date());
            riskRunResultObject.set("rlevel", riskCalculateResult.getRiskLevel());
            riskRunResultObject.set("riskscore", riskCalculateResult.getRiskScore());
            riskRunResultObject.set("riskdesc", riskCalculateResult.getRiskDesc());
            riskRunResultObject.set("result", riskCalculateResult.getResult());
            riskRunResultObject.set("datestring", riskCalculateResult.getDateString());
            // Every save resets the deal result to undefined, whether the row is new or updated.
            riskRunResultObject.set("dealresult", DealResultEnum.UNDEFINE.getCode());
            riskRunResultObject.set("caltype", riskCalculateResult.getRiskObject().getString("caltype"));
            // A row whose status is CHANING keeps it; any other status, including none on a new
            // row, becomes to-do.
            if (!DealStatusEnum.CHANING.getCode().equalsIgnoreCase(riskRunResultObject.getString("status"))) {
                riskRunResultObject.set("status", DealStatusEnum.TO_DO.getCode());
            }
            // 要素关联类风险存在空字段，或分母为0时，标记为计算错误
            boolean isRelatedElement = Stream.of(RiskTypeEnum.NUMBER.getKey(), RiskTypeEnum.VERIFY.getKey()).anyMatch(p -> p.equals(riskCalculateResult.getRiskObject().getString("risktype")));
            // A zero denominator marks any risk type as a calculation error, while an empty field
            // does so only for number and verify risks; the error level overrides the level set
            // above and the description is cleared. E.g. a sampling risk with an empty field keeps
            // its level but still records isemptyfield.
            if ((isRelatedElement && Boolean.TRUE.equals(riskCalculateResult.getEmptyField())) || Boolean.TRUE.equals(riskCalculateResult.getDenominatorZero())) {
                riskRunResultObject.set("isdenominatorzero", riskCalculateResult.getDenominatorZero());
                riskRunResultObject.set("isemptyfield", riskCalculateResult.getEmptyField());
                riskRunResultObject.set("rlevel", RiskResultLevelEnum.CALCULATE_ERROR.getCode());
                riskRunResultObject.set("riskdesc", "");
            } else {
                riskRunResultObject.set("isdenominatorzero", false);
                riskRunResultObject.set("isemptyfield", riskCalculateResult.getEmptyField());
            }
            if (!CollectionUtils.isEmpty(riskCalculateResult.getResultRecords())) {
                riskResultRecordList.addAll(riskCalculateResult.getResultRecords());
            }
            // One handle log row is written per result, recording the current user, time, result
            // id, entity type and the run type's description.
            DynamicObject riskHandle = BusinessDataServiceHelper.newDynamicObject("tctrc_handle_entity");
            riskHandle.set("handler", RequestContext.get().getCurrUserId());
            if (RunTypeEnum.RE_CALCULATION == runType) {
                riskHandle.set("result", RiskHandleResultEnum.RECALCULATE.getCode());
                // Runs after risk, result and json were set above, so it reads the freshly
                // calculated values; when the value is the literal text null, a localized no-data
                // label is stored instead.
                String riskHandleRiskResult = getRiskHandleRiskResult(riskRunResultObject);
                riskHandle.set("riskresult", "null".equals(riskHandleRiskResult) ? ResManager.loadKDString("无数据", "RiskCalculateServiceCalHelper_6",
                        "taxc-tctrc-business", new Object[0]) : riskHandleRiskResult);
            } else {
                riskHandle.set("result", RiskHandleResultEnum.EMPTY.getCode());
            }
            riskHandle.set("time", new Date());
            riskHandle.set("resultid", riskCalculateResult.getResultId());
            riskHandle.set("type", handleEntityTypeEnum.getCode());
            riskHandle.set("handleoption", runType.getName() == null ? "" : runType.getName().getDescription());
            riskHandles.add(riskHandle);
        }
        // All writes share one transaction; on any exception it is logged, marked for rollback and
        // rethrown, so callers see the failure.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(saveRiskRunResultList.toArray(new DynamicObject[saveRiskRunResultList.size()]));
                SaveServiceHelper.update(updateRiskRunResultList.toArray(new DynamicObject[updateRiskRunResultList.size()]));

                // Old result records of every processed result id are deleted before the new ones
                // are saved, so a recalculation replaces records rather than adding to them.
                DeleteServiceHelper.delete("tctrc_result_records", new QFilter[]{new QFilter("resultid", "in", riskRunResultIds)});
                SaveServiceHelper.save(riskResultRecordList.toArray(new DynamicObject[riskResultRecordList.size()]));
                SaveServiceHelper.save(riskHandles.toArray(new DynamicObject[riskHandles.size()]));
                // 保存结果后异步调度回调任务
                RiskResultUpdateCallBackTask riskResultUpdateCallBackTask = new RiskResultUpdateCallBackTask(riskCalculateResults);
                ThreadPoolsService.getInstance().submitAsync(riskResultUpdateCallBackTask);
            } catch (Exception e) {
                logger.error("=========风险计算保存入库异常：{}", e.getMessage(), e);
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Builds one row per template type of each result's risk: run org id, start date, end date and
     * a one-element list holding the type id; e.g. a result with two sbbtype entries gives two
     * rows.
     */
    public static List<Object[]> transformParams(List<RiskCalculateResultDo> riskCalculateResults) {
        List<Object[]> params = new ArrayList<>();
        riskCalculateResults.forEach(v -> {
            long runOrg = v.getRunOrg().getLong("id");
            Date startDate = v.getStartDate();
            Date endDate = v.getEndDate();
            List<String> templateTypeList =
                    v.getRiskObject().getDynamicObjectCollection("sbbtype").stream().
                            map(e -> e.getString("fbasedataid.id")).collect(Collectors.toList());
            templateTypeList.forEach(k ->
                    params.add(new Object[]{runOrg, startDate, endDate, new ArrayList<>(Collections.singletonList(k))}));
        });
        // The first row of a key is kept. The returned order follows the map, not the input.
        Map<String, Object[]> collect = params.stream().collect(Collectors.toMap(RiskCalculateServiceCalHelper::uniqueKey, v -> v, (oldRow, newRow) -> oldRow));
        return new ArrayList<>(collect.values());
    }

    /**
     * Concatenates the org id, both formatted dates and the list's text with no separator; two
     * rows count as duplicates when all four parts render identically.
     */
    private static String uniqueKey(Object[] object) {
        return object[0] + DateUtils.format((Date) object[1]) + DateUtils.format((Date) object[2]) + object[3];
    }


    /**
     * 获取风险处理数据表riskresult字段值
     *
     * @param riskResultObject 结果表对象
     * @return 处理表riskresult字段值
     */
    private static String getRiskHandleRiskResult(DynamicObject riskResultObject) {
        // Number risks report the result field; every other risk type reports the json field.
        String riskType = riskResultObject.getString("risk.risktype");
        if (RiskTypeEnum.NUMBER.getKey().equals(riskType)) {
            return riskResultObject.getString("result");
        }
        return riskResultObject.getString("json");
    }

    /**
     * 驱动类型
     */
    public enum RunTypeEnum {
        /**
         * Codes 0 to 3 identify the run type, and the name's description becomes the handle option
         * text; RE_CALCULATION is the only type for which the save step logs a recalculate result
         * together with the calculated risk result.
         */
        SCHEDULED_CALCULATION(0, new MultiLangEnumBridge("定时计算运行", "RunType_0", "taxc-tctrc-business")),
        MANUAL_CALCULATION(1, new MultiLangEnumBridge("手工计算运行", "RunType_1", "taxc-tctrc-business")),
        DECLARATION_MODEL_CALCULATION(2, new MultiLangEnumBridge("申报模型触发运行", "RunType_2", "taxc-tctrc-business")),
        RE_CALCULATION(3, new MultiLangEnumBridge());

        private int code;
        private MultiLangEnumBridge name;

        RunTypeEnum(int code, MultiLangEnumBridge name) {
            this.code = code;
            this.name = name;
        }

        public int getCode() {
            return code;
        }

        public MultiLangEnumBridge getName() {
            return name;
        }
    }

    /**
     * 风险类型计算服务对应
     */
    private enum RiskTypeCalculateEnum {
        /**
         * 与要素关联的风险类型
         */
        ELEMENT_RELATED(Arrays.asList(RiskTypeEnum.NUMBER.getKey(), RiskTypeEnum.VERIFY.getKey()), new ElementRelatedRiskCalculateServiceImpl()),
        /**
         * 抽样
         */
        SAMPLING(Collections.singletonList(RiskTypeEnum.SAMPLING.getKey()), new SampleRiskCalculateServiceImpl());

        /**
         * Each constant holds one service instance created with the enum, so that instance is
         * shared by every riskCalculate call.
         */
        private List<String> riskTypes;
        private RiskCalculateService riskCalculateService;

        RiskTypeCalculateEnum(List<String> riskTypes, RiskCalculateService riskCalculateService) {
            this.riskTypes = riskTypes;
            this.riskCalculateService = riskCalculateService;
        }

        public List<String> getRiskTypes() {
            return riskTypes;
        }

        public RiskCalculateService getRiskCalculateService() {
            return riskCalculateService;
        }
    }
}
