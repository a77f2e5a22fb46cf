/*
 * Scheduled job that picks the run-list records whose day equals today's day of month and whose
 * linked warning has issbshow set to no, then computes each record's warning for the current
 * period. Records are loaded in one batch. The run organisation of each record is license-checked
 * once, and the outcome is cached for later records of the same org. The warning's calculation
 * type and the record's month decide whether RiskService.cal runs, and over which date range. All
 * work happens inside one required transaction; any exception is logged and rolls back the whole
 * batch instead of propagating.
 */
package kd.taxc.tctrc.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.BooleanEnum;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.helper.LicenseCheckServiceHelper;
import kd.taxc.tctrc.common.task.RiskService;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

/**
 * 预警清单计算任务
 */
public class RiskCalTask extends AbstractTask {

    private Log logger = LogFactory.getLog(RiskCalTask.class);

    /**
     * Entity key of the run list, used both to query today's record ids and to load their metadata
     * type.
     */
    public final static String RISK_RUN_LIST = "tctrc_risk_run_list";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Ids are chosen by day of month, so work is done only for records set to today's day; an
        // empty list makes task return at once.
        List<Long> runObjIdList = getRunIdList();
        task(runObjIdList);
    }

    private void task(List<Long> list) {
        if (EmptyCheckUtils.isEmpty(list)) {
            return;
        }
        // 查询预警所有激活状态的要素信息
        Map<String, DynamicObject> eleCode2InfoMap = ElementSqlService.queryAllEnableEleInfoMap();
        // One transaction spans every record, so a failure on any record also rolls back the
        // calculations already done for earlier ones.
        TXHandle txHandle = TX.required();
        try {
            logger.info("开始执行定时任务。");
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(RISK_RUN_LIST);
            // Calendar.MONTH is zero-based, so adding one gives 1 to 12, the form compared against
            // the record's month field.
            int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
            // Caches of orgs that passed or failed the license check during this run, so each org
            // is checked at most once; ten records of one org cause a single check.
            List<Long> hasRightOrgIds = new ArrayList<>(10);
            List<Long> noRightOrgIds = new ArrayList<>(10);
            // Counts records that passed the license check, whether or not their period matched;
            // the summary treats the rest as skipped.
            Long count = 0L;
            // Loads all records in one call and keys them by id, so the loop can look them up in
            // the order of the id list.
            Map<Long, DynamicObject> dataMap = Arrays.stream(BusinessDataServiceHelper.load(list.toArray(new Long[list.size()]), type)).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
            StringJoiner logJoiner = new StringJoiner("\r\n");
            for (Long id : list) {
                // 查询运行清单
                DynamicObject objArray = dataMap.get(id);
                Long orgid = objArray.getLong("runorg.id");
                // 判断该组织是否有权限
                if (noRightOrgIds.contains(orgid)) {
                    logJoiner.add("skip record fid[" + id + "],record's run org not granting permission,please contact admin granting permission");
                    continue;
                }
                if (!hasRightOrgIds.contains(orgid)) {
                    boolean check = licenseCheck(objArray, logJoiner);
                    if (check) {
                        noRightOrgIds.add(orgid);
                        logJoiner.add("skip record fid[" + id + "],record's run org not granting permission,please contact admin granting permission");
                        continue;
                    }
                    hasRightOrgIds.add(orgid);
                }
                List<DynamicObject> resultList = new ArrayList<>(10);
                // 预警
                DynamicObject risk = objArray.getDynamicObject("risk");
                // 计算类型
                String caltype = risk.getString("caltype");
                String runmonth = objArray.getString("month");// 获取设置的月份，作为定时月份
                String desc = ResManager.loadKDString("定时计算运行", "RiskCalTask_0", "taxc-tctrc-business");
                // Monthly warnings run on every matching day, over the current month's first to
                // last date.
                if (caltype.equals(TimeDeviatedEnum.TIME_DEVIATION_MONTH.getDeviatedType())) {
                    RiskService.cal(null, resultList, new DynamicObject[]{objArray}, DateUtils.getFirstDateOfMonth(new Date()), DateUtils.getLastDateOfMonth(new Date()), desc, Boolean.TRUE, eleCode2InfoMap);
                } else if (caltype.equals(TimeDeviatedEnum.TIME_DEVIATION_SEASON.getDeviatedType())) {
                    // Quarterly warnings run only in the configured month of the quarter: month 5
                    // gives 5 % 3 = 2, which matches a setting of 2, while month 6 gives 0, so the
                    // third month is matched through the explicit check for 3.
                    if (runmonth.equals(month % 3 + "") || (runmonth.equals("3") && month % 3 == 0)) {// 设置的是1、2、3月份时，就取季度
                        Date startDate = DateUtils.getFirstDateOfSeason(new Date());
                        Date endDate = DateUtils.getLastDateOfSeason(new Date());
                        RiskService.cal(null, resultList, new DynamicObject[]{objArray}, startDate, endDate, desc, Boolean.TRUE, eleCode2InfoMap);
                    }
                } else if (caltype.equals(TimeDeviatedEnum.TIME_DEVIATION_YEAR.getDeviatedType())) {
                    // Yearly warnings run only when the configured month equals the current month,
                    // over the whole current year.
                    if (runmonth.equals(month + "")) {
                        Date startDate = DateUtils.getFirstDateOfYear(new Date());
                        Date endDate = DateUtils.getLastDateOfYear(new Date());
                        RiskService.cal(null, resultList, new DynamicObject[]{objArray}, startDate, endDate, desc, Boolean.TRUE, eleCode2InfoMap);
                    }
                }else if (caltype.equals(TimeDeviatedEnum.TIME_DEVIATION_HALF_YEAR.getDeviatedType())) {// 半年
                    // Same scheme over half years: month 8 gives 8 % 6 = 2, which matches a
                    // setting of 2, and months 6 and 12 give 0, which is matched by a setting of
                    // 6.
                    if (runmonth.equals(month % 6 + "") || (runmonth.equals("6") && month % 6 == 0)) {// 设置的是1-6月份时，就取半年
                        Date startDate = DateUtils.getFirstDateOfHalfYear(new Date());
                        Date endDate = DateUtils.getLastDateOfHalfYear(new Date());
                        RiskService.cal(null, resultList, new DynamicObject[]{objArray}, startDate, endDate, desc, Boolean.TRUE, eleCode2InfoMap);
                    }
                }
                count++;
            }
            String log = logJoiner.toString();
            if (log.length() > 0) {
                logger.info(log);
            }
            // The skipped figure is the list size minus count, so it covers only license failures;
            // 5 ids with 2 in unlicensed orgs logs 3 executed, 2 skipped, 5 in total.
            logger.info("定时任务执行成功 : 一共执行【" + count + "】条,跳过【" + (list.size() - count) + "】条。共计【" + list.size() + "】条");
            logger.info("结束");
        } catch (Exception e) {
            logger.error("定时任务失败，失败原因：" + e);
            // The exception is not rethrown, so execute returns normally and the failure shows
            // only in the log.
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }

    }

    /**
     * 校验运行组织的许可
     * @param object    运行清单
     * @param logJoiner 日志
     * @return true 表示该组织没有权限
     */
    private boolean licenseCheck(DynamicObject object, StringJoiner logJoiner) {
        // A true result from the license helper means the org lacks the right for the tctrc app;
        // only passing orgs get a log line here, and the caller logs the skip.
        boolean noRightCheck = LicenseCheckServiceHelper.check(object.getString("runorg.id"), null, "tctrc");
        if (noRightCheck) {
            return true;
        }
        logJoiner.add("license check pass orgid=" + object.getString("runorg.id"));
        return false;
    }

    /**
     * 获取运行日为当天的运行清单id
     *
     * @return
     */
    private List<Long> getRunIdList() {
        // 获取当前日期是本月第几天
        Calendar cale = Calendar.getInstance();
        int day = cale.get(Calendar.DAY_OF_MONTH);
        // The day field is compared as text, so today's day number is turned into a string such as
        // 7.
        QFilter enrollFilter = new QFilter("day", "=", day + "");
        // 查出当前日期符合且预警 issbshow 为否的方案
        QFilter issbshowFilter = new QFilter("risk.issbshow", "=", BooleanEnum.NO.getCode());
        List<Object> list = QueryServiceHelper.queryPrimaryKeys(RISK_RUN_LIST, new QFilter[]{enrollFilter, issbshowFilter}, null, -1);
        // Keys come back as plain objects and are parsed to Long through their string form.
        return list.stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toList());
    }


}
