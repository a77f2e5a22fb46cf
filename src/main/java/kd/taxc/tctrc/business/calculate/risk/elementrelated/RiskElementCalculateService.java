/*
 * Computes element values for risk checks by reusing the inherited element calculation and
 * overriding its date hooks. calculateRiskElement expands each requested element into its mesh of
 * related elements and builds calculation parameters for the request's single org and window. It
 * stamps each parameter with the request's risk period and hands the merged set to
 * calculateElementResult. The overrides keep the window as given. When an element's
 * risktimedeviationtype is set and not NONE, they shift the data window back by a number of months
 * taken from the risk period, or from the year deviation for TB.
 */
package kd.taxc.tctrc.business.calculate.risk.elementrelated;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tctrc.business.calculate.element.ElementCalculateService;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.entity.calculate.ElementCalculateDo;
import kd.taxc.tctrc.common.entity.calculate.ElementCalculateParamDo;
import kd.taxc.tctrc.common.entity.calculate.ElementCalculateResultDo;
import kd.taxc.tctrc.common.entity.calculate.RiskElementCalculateParamDo;
import kd.taxc.tctrc.common.enums.RiskCalTimeEnum;
import kd.taxc.tctrc.common.util.DateUtils;

/**
 * @Description 风险要素计算服务
 */
public class RiskElementCalculateService extends ElementCalculateService {
    /**
     * 计算风险要素数据
     * @param riskElementCalculateParams 风险要素计算参数
     * @param elementCodeKeyMap 要素编码要素dy
     * @return 要素计算结果
     */
    public List<ElementCalculateResultDo> calculateRiskElement(
            List<RiskElementCalculateParamDo> riskElementCalculateParams,
            Map<String, DynamicObject> elementCodeKeyMap) {
        // 当前计算顶层要素编码
        Set<String> topElementCodes = new HashSet<>(16);
        // 当前具有公式的要素
        List<DynamicObject> nonBottomElements = elementCodeKeyMap.values().stream()
                .filter(element -> !element.getBoolean("bottom"))
                .collect(Collectors.toList());

        // 要素编码
        Set<String> elementCodes = riskElementCalculateParams.stream().map(param -> param.getElementCode()).collect(Collectors.toSet());
        // 当前要素具有的网状树关系要素
        Map<String, Set<String>> meshElementCodeMap = getMeshElementCodeMap(elementCodes,
                elementCodeKeyMap,
                nonBottomElements,
                topElementCodes);

        // Requests are merged into one map so shared elements are calculated once. When two
        // requests produce the same key, the later request's parameter and period win.
        Map<String, ElementCalculateParamDo> elementCalculateParamMap = new HashMap<>(16);
        for (RiskElementCalculateParamDo riskElementCalculateParam : riskElementCalculateParams) {
            Map<String, ElementCalculateParamDo> meshElementCalculateParamMap = parseElementCalculateParam(
                    meshElementCodeMap.get(riskElementCalculateParam.getElementCode()),
                    elementCodeKeyMap,
                    Stream.of(riskElementCalculateParam.getOrgId()).collect(Collectors.toList()),
                    riskElementCalculateParam.getStartDate(),
                    riskElementCalculateParam.getEndDate());
            // The period must be set on every parameter because the offset-date overrides read it
            // to choose how many months to shift.
            meshElementCalculateParamMap.values().forEach(param -> param.setRiskCalculatePeriod(
                    riskElementCalculateParam.getRiskCalculatePeriod()
            ));
            elementCalculateParamMap.putAll(meshElementCalculateParamMap);
        }

        // topElementCodes was passed empty to getMeshElementCodeMap and now goes to
        // calculateElementResult, so whatever the first call adds reaches the second.
        return calculateElementResult(elementCalculateParamMap.values(), elementCodeKeyMap, topElementCodes);
    }

    @Override
    protected List<Map<String, Date>> getCalculateDate(String calType,
                                                       Date startDate,
                                                       Date endDate) {
        // The window is not split: a single map holding the given start and end is returned
        // whatever the calculation type.
        List<Map<String, Date>> result = new ArrayList<>(1);
        Map<String, Date> dateMap = new HashMap<>(2);
        dateMap.put("startdate", startDate);
        dateMap.put("enddate", endDate);
        result.add(dateMap);
        return result;
    }

    @Override
    protected Map<String, String> getBottomElementOffsetDate(ElementCalculateParamDo elementCalculateParam) {
        // Dates are handed back as strings. The window is shifted only when the element has a
        // deviation type other than NONE.
        RiskCalTimeEnum riskCalTimeEnum = RiskCalTimeEnum.getEnumByFieldId(elementCalculateParam.getElement().getString("risktimedeviationtype"));
        String deviatedStartDate = DateUtils.formatHMS(elementCalculateParam.getStartDate());
        String deviatedEndDate = DateUtils.formatHMS(elementCalculateParam.getEndDate());
        if (null != riskCalTimeEnum && RiskCalTimeEnum.NONE != riskCalTimeEnum) {
            TimeDeviatedEnum enumByDeviatedType = TimeDeviatedEnum.getEnumByDeviatedType(elementCalculateParam.getRiskCalculatePeriod());
            if (RiskCalTimeEnum.TB == riskCalTimeEnum) {
                enumByDeviatedType = TimeDeviatedEnum.TIME_DEVIATION_YEAR;
            }
            // With no matching deviation enum the shift is 0 months, but the dates are still
            // snapped to whole months. For example, with a count of 3 a start in May becomes the
            // first day of February, and an end in May becomes the last day of February.
            int month = null == enumByDeviatedType ? 0 : enumByDeviatedType.getDeviatedCount();
            // The start is formatted with formatHMS and parsed back into a date before it is
            // shifted.
            deviatedStartDate = DateUtils.format(DateUtils.getFirstDateOfMonth(DateUtils.addMonth(DateUtils.stringToDate(deviatedStartDate), -month)));
            deviatedEndDate = DateUtils.format(DateUtils.getLastDateOfMonth(DateUtils.addMonth(DateUtils.stringToDate(deviatedEndDate), -month)));
        }
        Map<String, String> result = new HashMap<>(2);
        result.put("startDate", deviatedStartDate);
        result.put("endDate", deviatedEndDate);
        return result;
    }

    @Override
    protected Map<String, Date> getDependencyActualDate(DynamicObject dependencyElement,
                                                        Date startDate,
                                                        Date endDate) {
        // Dependency elements use the caller's window unchanged; the dependency element itself is
        // not consulted.
        Map<String, Date> result = new HashMap<>(2);
        result.put("startDate", startDate);
        result.put("endDate", endDate);
        return result;
    }

    @Override
    protected Map<String, Date> getNonBottomElementOffsetDate(ElementCalculateDo elementCalculateParam) {
        // Follows the same shift rule as the bottom-element override, but works on Date values
        // instead of strings.
        RiskCalTimeEnum riskCalTimeEnum = RiskCalTimeEnum.getEnumByFieldId(elementCalculateParam.getElement().getString("risktimedeviationtype"));
        Date deviatedStartDate = elementCalculateParam.getStartDate();
        Date deviatedEndDate = elementCalculateParam.getEndDate();
        if (null != riskCalTimeEnum && RiskCalTimeEnum.NONE != riskCalTimeEnum) {
            TimeDeviatedEnum enumByDeviatedType = TimeDeviatedEnum.getEnumByDeviatedType(elementCalculateParam.getRiskCalculatePeriod());
            if (RiskCalTimeEnum.TB == riskCalTimeEnum) {
                enumByDeviatedType = TimeDeviatedEnum.TIME_DEVIATION_YEAR;
            }
            int month = null == enumByDeviatedType ? 0 : enumByDeviatedType.getDeviatedCount();
            deviatedStartDate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(deviatedStartDate, -month));
            deviatedEndDate = DateUtils.getLastDateOfMonth(DateUtils.addMonth(deviatedEndDate, -month));

        }
        Map<String, Date> result = new HashMap<>(2);
        result.put("startDate", deviatedStartDate);
        // getLastDateOfDay is applied to the end date even when no shift happened.
        result.put("endDate", DateUtils.getLastDateOfDay(deviatedEndDate));
        return result;
    }

    @Override
    protected String getUseType() {
        return "0";
    }
}
