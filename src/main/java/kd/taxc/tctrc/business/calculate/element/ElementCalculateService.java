/*
 * Computes values for linked risk elements across organizations and date periods, then stores the
 * results that need keeping. Starting from the requested element codes, it follows formula
 * references to both children and parents to collect every connected code, and it records the
 * codes that no formula refers to as top codes. It builds one calculation parameter per element,
 * organization and period. Bottom elements are valued first, by summing their fetch rules on the
 * thread pool. Non-bottom elements are then worked out in rounds: each round substitutes the
 * results gathered so far into the formulas of the elements whose dependencies are all ready.
 * Results for top elements are flagged for saving, along with the dependency results they used,
 * and are written to tdm_element_result, either updating the latest matching row or creating a new
 * one.
 */
package kd.taxc.tctrc.business.calculate.element;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tctrc.business.calculate.task.ElementCalculateTask;
import kd.taxc.tctrc.business.calculate.task.ElementExpressionParseTask;
import kd.taxc.tctrc.business.element.ElementResultBusiness;
import kd.taxc.tctrc.business.tctb.CustomDatasourceBusiness;
import kd.taxc.tctrc.common.cal.CalculateService;
import kd.taxc.tctrc.common.datawarehouse.ElementFetchDataHelper;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.element.RiskCalSerivce;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.entity.calculate.ElementCalculateDo;
import kd.taxc.tctrc.common.entity.calculate.ElementCalculateParamDo;
import kd.taxc.tctrc.common.entity.calculate.ElementCalculateResultDo;
import kd.taxc.tctrc.common.entity.calculate.ElementDependencyElementDo;
import kd.taxc.tctrc.common.entity.calculate.ElementFetchRuleParamDo;
import kd.taxc.tctrc.common.threadpools.ThreadPoolsService;
import kd.taxc.tctrc.common.util.BigDecimalUtil;
import kd.taxc.tctrc.common.util.CalUtils;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.ElementUtil;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

/**
 * 递归计算风险指标
 */
public class ElementCalculateService {

	private static final Log logger = LogFactory.getLog(ElementCalculateService.class);

	/**
	 * Entry point. It builds the dependency group and the per-period parameters, then hands them
	 * to the overload that calculates and saves. The top-code set is filled as a side effect of
	 * getMeshElementCodeMap and is read later to decide what gets saved.
	 */
	public void calculateElementResult(List<String> elementCodes, List<String> runOrgIdList, Date startDate,
			Date endDate) {

		// Keys are element codes (the "number" field); every later lookup by code goes through
		// this map.
		Map<String, DynamicObject> elementCodeKeyMap = ElementSqlService.queryAllEnableEleInfoMap();

		/**
		 * 没有父指标的顶层指标编码
		 */
		Set<String> topElementCodes = new HashSet<>(16);

		// Parent lookup scans only these elements, so a bottom element is never treated as the
		// parent of another code.
		List<DynamicObject> nonBottomElements = elementCodeKeyMap.values().stream().filter(p -> !p.getBoolean("bottom"))
				.collect(Collectors.toList());

		// The requested codes go into a HashSet, so duplicate codes are walked only once.
		Map<String, Set<String>> meshElementCodeMap = getMeshElementCodeMap(new HashSet<>(elementCodes),
				elementCodeKeyMap, nonBottomElements, topElementCodes);

		/**
		 * 取出所有需要计算的风险指标
		 */
		Set<String> meshElementCodes = meshElementCodeMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());

		/**
		 * 以风险指标、组织、年、月为维度封装要计算的指标数据
		 */
		Map<String, ElementCalculateParamDo> elementCalculateParamMap = parseElementCalculateParam(meshElementCodes,
				elementCodeKeyMap, runOrgIdList, startDate, endDate);

		// The returned list of saved results is dropped here; callers that need it use the public
		// overload directly.
		calculateElementResult(elementCalculateParamMap.values(), elementCodeKeyMap, topElementCodes);

	}

	/**
	 * 获取所有相依相连的指标
	 *
	 * @param elementCodes
	 * @param elementCodeKeyMap
	 * @param nonBottomElements
	 * @param topElementCodes
	 * @return
	 */
	protected Map<String, Set<String>> getMeshElementCodeMap(Set<String> elementCodes,
			Map<String, DynamicObject> elementCodeKeyMap, List<DynamicObject> nonBottomElements,
			Set<String> topElementCodes) {

		Map<String, Set<String>> meshElementCodeMap = new HashMap<>(elementCodes.size());

		// Each requested code is mapped to the set of every code connected to it through formula
		// references in either direction.
		for (String elementCode : elementCodes) {
			// 当前的已经一条线计算过了，可直接使用该结果
			Set<String> meshElementCodes = meshElementCodeMap.values().stream().filter(strings -> strings.contains(elementCode)).findFirst().orElse(null);
			if (meshElementCodes == null) {
				meshElementCodes = new HashSet<>(16);
				doGetMeshElementCode(elementCode, meshElementCodes, elementCodeKeyMap, nonBottomElements,
						topElementCodes);
			}
			meshElementCodeMap.put(elementCode, meshElementCodes);
		}

		return meshElementCodeMap;
	}

	/**
	 * Depth-first walk over formula references, treating them as undirected links. A code joins
	 * the set before its neighbours are visited, and neighbours already in the set are removed, so
	 * cycles end. Example: A = B + C with B bottom, starting at B: B's parent A is found, then A's
	 * children give C, the set is {A, B, C} and only A is a top code.
	 */
	protected void doGetMeshElementCode(String elementCode, Set<String> meshElementCodes,
			Map<String, DynamicObject> elementCodeKeyMap, List<DynamicObject> nonBottomElements,
			Set<String> topElementCodes) {
		meshElementCodes.add(elementCode);
		// A code missing from the element map still joins the set and has no children, but its
		// parents are still searched.
		DynamicObject element = elementCodeKeyMap.get(elementCode);
		List<String> childElementCodes = new ArrayList<>(0);
		if (element != null) {
			childElementCodes = getElementExpressionElementCode(element.getString("formula"));
		}
		List<String> parentElementCodes = getParentElementCode(elementCode, nonBottomElements);
		// A code with no referencing formula is a top code; codes unknown to the map can land here
		// too.
		if (CollectionUtils.isEmpty(parentElementCodes)) {
			topElementCodes.add(elementCode);
		}
		Set<String> linkElementCodes = new HashSet<>(childElementCodes);
		linkElementCodes.addAll(parentElementCodes);
		linkElementCodes.removeAll(meshElementCodes);

		for (String linkElementCode : linkElementCodes) {
			doGetMeshElementCode(linkElementCode, meshElementCodes, elementCodeKeyMap, nonBottomElements,
					topElementCodes);
		}
	}

	/**
	 * Two stages: a cheap substring filter on each formula, then an exact parse of the references.
	 * The parse stops code "A1" from matching a formula that only mentions "A10".
	 */
	protected List<String> getParentElementCode(String elementCode, List<DynamicObject> nonBottomElements) {

		List<DynamicObject> parentElements = nonBottomElements.stream().filter(p -> p.getString("formula").contains(elementCode))
				.collect(Collectors.toList());

		List<String> parentElementCodes = new ArrayList<>(parentElements.size());
		for (DynamicObject parentElement : parentElements) {
			if (getElementExpressionElementCode(parentElement.getString("formula")).contains(elementCode)) {
				parentElementCodes.add(parentElement.getString("number"));
			}
		}
		return parentElementCodes;
	}

	/**
	 * 获取表达式中依赖的风险指标
	 * 
	 * @param formula
	 * @return
	 */
	protected List<String> getElementExpressionElementCode(String formula) {
		List<String> formulaElementInfo = ElementUtil.getFormulaElementInfo(formula);
		// Each reference token is split on "|" and the second part is taken as the element code,
		// so every token must contain at least one "|".
		return formulaElementInfo.stream().map(p -> p.split("\\|")[1]).collect(Collectors.toList());
	}

	/**
	 * 以指标组织日期维度封装要计算的指标数据
	 * 
	 * @param elementCodes
	 * @param elementCodeKeyMap
	 * @param runOrgIdList
	 * @return
	 */
	protected Map<String, ElementCalculateParamDo> parseElementCalculateParam(Set<String> elementCodes,
			Map<String, DynamicObject> elementCodeKeyMap, List<String> runOrgIdList, Date startDate, Date endDate) {

		// Keys combine element id, organization, period start and period end at start of day, so
		// the same element, organization and period from overlapping inputs collapses to the first
		// parameter built.
		Map<String, ElementCalculateParamDo> result = new HashMap<>(16);
		for (String runOrgId : runOrgIdList) {
			for (String elementCode : elementCodes) {

				DynamicObject recalculateElement = elementCodeKeyMap.get(elementCode);
				if (recalculateElement == null) {
					continue;
				}

				String calType = recalculateElement.getString("timedeviationtype");

				// One element can give several periods, depending on its own timedeviationtype.
				List<Map<String, Date>> calculateDateMapList = getCalculateDate(calType, startDate, endDate);
				for (Map<String, Date> calculateDateMap : calculateDateMapList) {

					String elementCalculateParamKey = ElementUtil.getElementResultKey(recalculateElement.getLong("id"),
							runOrgId, calculateDateMap.get("startdate"), DateUtils.getFirstDateOfDay(calculateDateMap.get("enddate")));

					if (!result.containsKey(elementCalculateParamKey)) {
						// The original start date stored here is the caller's requested start
						// date, not the start of the period.
						ElementCalculateParamDo elementCalculateParamDo = new ElementCalculateParamDo(recalculateElement, runOrgId,
								startDate, calculateDateMap.get("startdate"), DateUtils.getFirstDateOfDay(calculateDateMap.get("enddate")),
								recalculateElement.getString("formula"));
						result.put(elementCalculateParamKey, elementCalculateParamDo);
					}
				}
			}
		}

		return result;
	}

	/**
	 * 根据时间偏差类型和指定日期获取开始和结束日期
	 * 
	 * @param calType
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	protected List<Map<String, Date>> getCalculateDate(String calType, Date startDate, Date endDate) {
		// The requested range is widened to whole months before CalUtils splits it, e.g.
		// 2020-03-15 to 2020-05-10 becomes 2020-03-01 to 2020-05-31.
		return CalUtils.getCalDate(calType, DateUtils.getFirstDateOfMonth(startDate), DateUtils.getLastDateOfMonth(endDate));
	}

	/**
	 * 计算指标取数规则的结果并保存
	 * 
	 * @param elementCalculateParams
	 * @param elementCodeKeyMap
	 * @param topElementCodes
	 * @return
	 */
	public List<ElementCalculateResultDo> calculateElementResult(Collection<ElementCalculateParamDo> elementCalculateParams,
			Map<String, DynamicObject> elementCodeKeyMap, Set<String> topElementCodes) {

		// This list is shared: bottom results go in first, then calculateNonBottomElementResult
		// appends to it round by round, including dependency copies made for saving.
		List<ElementCalculateResultDo> elementCalculateResults = new ArrayList<>(16);

		// Bottom elements have to be valued before non-bottom ones, because non-bottom formulas
		// are filled from these results.
		List<ElementCalculateResultDo> bottomElementCalculateResults = calculateBottomElement(
				elementCalculateParams.stream().filter(p -> (p.getElement().getBoolean("bottom")))
						.collect(Collectors.toList()), topElementCodes);
		elementCalculateResults.addAll(bottomElementCalculateResults);
		// Dependency parsing runs once per distinct non-bottom element rather than once per
		// organization and period.
		List<DynamicObject> nonBottomElements = getNonBottomElement(elementCalculateParams);

		Map<String, List<ElementDependencyElementDo>> elementDependencyElementMap = getElementDependencyElement(
				nonBottomElements, elementCodeKeyMap);

		List<ElementCalculateParamDo> nonBottomElementCalculateParams = elementCalculateParams.stream()
				.filter(p -> (!p.getElement().getBoolean("bottom"))).collect(Collectors.toList());
		if (!CollectionUtils.isEmpty(nonBottomElementCalculateParams)) {
			calculateNonBottomElementResult(nonBottomElementCalculateParams, elementDependencyElementMap,
					elementCalculateResults, topElementCodes, elementCodeKeyMap);
		}

		// Only results flagged for saving are written and returned; the other results existed only
		// to feed formulas.
		List<ElementCalculateResultDo> saveDbElementCalculateResults = elementCalculateResults.stream()
				.filter(ElementCalculateResultDo::getSaveDb).collect(Collectors.toList());
		saveElementRecalculateResult(saveDbElementCalculateResults);

		logger.info("====保存计算结果成功===保存的数据为：{}", SerializationUtils.toJsonString(saveDbElementCalculateResults));

		return saveDbElementCalculateResults;
	}

	protected List<DynamicObject> getNonBottomElement(Collection<ElementCalculateParamDo> elementCalculateParams) {
		List<DynamicObject> elements = new ArrayList<>(16);
		Set<Long> elementIds = new HashSet<>(16);
		for (ElementCalculateParamDo elementCalculateParam : elementCalculateParams) {
			// Parameters repeat per organization and period, so the element id set keeps a single
			// element object per id.
			if (!elementIds.contains(elementCalculateParam.getElement().getLong("id"))
					&& !elementCalculateParam.getElement().getBoolean("bottom")) {
				elements.add(elementCalculateParam.getElement());
				elementIds.add(elementCalculateParam.getElement().getLong("id"));
			}
		}
		return elements;
	}

	/**
	 * 分组字段，key-其父指标的编码；value-父指标中依赖的指标
	 * 
	 * @param elements
	 * @param elementCodeKeyMap
	 * @return
	 */
	protected Map<String, List<ElementDependencyElementDo>> getElementDependencyElement(List<DynamicObject> elements,
			Map<String, DynamicObject> elementCodeKeyMap) {
		Map<String, List<ElementDependencyElementDo>> result = new HashMap<>(16);
		// Formulas are parsed on the thread pool. Each future returns a map fragment keyed by
		// element code, and a later fragment overwrites an earlier one for the same key.
		ElementExpressionParseTask elementExpressionParseTask = new ElementExpressionParseTask(elements, elementCodeKeyMap, this);
		List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(elementExpressionParseTask);

		// 收集异常信息
		StringJoiner errorMsg = new StringJoiner("\r\n");
		for (Future<Object> future : futures) {
			try {
				// A future that fails or takes longer than 30 seconds is only logged. Its elements
				// get no entry, so calculateNonBottomElementResult never finds them ready.
				result.putAll((Map<String, List<ElementDependencyElementDo>>) future.get(30, TimeUnit.SECONDS));
			} catch (Exception e) {
				errorMsg.add(e.getMessage());
			}
		}
		if (!StringUtils.isEmpty(errorMsg.toString())) {
			logger.info("=================kd.taxc.tctrc.business.calculate.element.ElementCalculateService.getElementDependencyElement====error:{}", errorMsg.toString());
		}
		return result;
	}

	/**
	 * 解析指标表达式中的依赖的指标
	 * 
	 * @param element
	 * @param elementCodeKeyMap
	 * @return
	 */
	public List<ElementDependencyElementDo> doGetElementDependencyElement(DynamicObject element,
			Map<String, DynamicObject> elementCodeKeyMap) {

		// The returned references carry start and end indexes into this formula, which
		// replaceFormulaElementWithValue uses to cut out the text it substitutes.
		String formula = element.getString("formula");
		return ElementUtil.parseElementDependencyElement(formula, elementCodeKeyMap);
	}

	/**
	 * 计算底层指标取数规则的结果
	 * 
	 * @param bottomElementCalculateParamList
	 * @param topElementCodes
	 * @return
	 */
	protected List<ElementCalculateResultDo> calculateBottomElement(
			List<ElementCalculateParamDo> bottomElementCalculateParamList, Set<String> topElementCodes) {

		// Each parameter is wrapped with its fetch rules, which are resolved here, before any task
		// runs.
		List<ElementCalculateDo> elementCalculateParams = bottomElementCalculateParamList.stream().map(p -> {
			ElementCalculateDo elementCalculateParam = new ElementCalculateDo(p.getElement(), p.getOrgId(),
					p.getOriginalStartDate(), p.getStartDate(), p.getEndDate(), p.getFormula());
			elementCalculateParam.setElementFetchRuleParam(getElementFetchRuleParam(p));
			return elementCalculateParam;
		}).collect(Collectors.toList());

		// Collects the distinct datasource table ids named by all rules, skipping blank ones, so
		// the datasource query runs once. An id that is not numeric throws here.
		List<Long> tableIds = elementCalculateParams.stream()
				.filter(p -> !CollectionUtils.isEmpty(p.getElementFetchRuleParam().getRuleMapList())).flatMap(
						p -> p.getElementFetchRuleParam().getRuleMapList().stream().filter(p1 -> !StringUtils.isEmpty(p1.get("tableidd"))))
				.map(p1 -> Long.parseLong(p1.get("tableidd"))).distinct()
				.collect(Collectors.toList());

		DynamicObjectCollection datasourceList = CustomDatasourceBusiness.queryCustomDatasourceById(tableIds,
				"id,name,type,subname as zbsubname,ischild,entryentity.id,entryentity.fieldsubname,entryentity.fieldname,entryentity.orgstate,entryentity.datastate,entryentity.yearstate,entryentity.monthstate");

		// Grouping by the id as a string lets doCalculateBottomElement look tables up directly by
		// the rule's "tableidd" text.
		Map<String, List<DynamicObject>> datasourceMap = datasourceList.stream()
				.collect(Collectors.groupingBy(k -> k.getString("id")));

		List<ElementCalculateDo> result = new ArrayList<>(16);
		ElementCalculateTask elementCalculateTask = new ElementCalculateTask(elementCalculateParams, datasourceMap, this);
		List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(elementCalculateTask);

		StringJoiner errorMsg = new StringJoiner("\r\n");
		for (Future<Object> future : futures) {
			try {
				// Bottom fetches get up to 600 seconds per future. Failures are collected and
				// logged, and the missing results are simply absent.
				result.addAll((List<ElementCalculateDo>) future.get(600, TimeUnit.SECONDS));
			} catch (Exception e) {
				errorMsg.add(ExceptionUtils.getExceptionStackTraceMessage(e));
			}
		}
		if (!StringUtils.isEmpty(errorMsg.toString())) {
			logger.info("=================kd.taxc.tctrc.business.calculate.element.ElementCalculateService.calculateBottomElement====error:{}", errorMsg.toString());
		}
		// Null results are dropped. Only top codes are flagged here; bottom results used by a top
		// formula are flagged later through addSaveDbChildElement.
		List<ElementCalculateResultDo> resultData = result.stream().map(ElementCalculateDo::getElementCalculateResult)
				.filter(Objects::nonNull).collect(Collectors.toList());
		for (ElementCalculateResultDo resultDatum : resultData) {
			if (topElementCodes.contains(resultDatum.getElementCode())) {
				resultDatum.setSaveDb(true);
			}
		}

		return resultData;
	}


	/**
	 * 获取指标取数规则对应的取数参数
	 * 
	 * @param elementCalculateParam
	 * @return
	 */
	protected ElementFetchRuleParamDo getElementFetchRuleParam(ElementCalculateParamDo elementCalculateParam) {

		// Both dates come back as strings, already shifted by the element's time deviation count.
		Map<String, String> offsetDateMap = getBottomElementOffsetDate(elementCalculateParam);

		String deviatedStartDate = offsetDateMap.get("startDate");
		String deviatedEndDate = offsetDateMap.get("endDate");

		// January 1 of the year of the shifted end date, used as the start for CUMULATIVE.
		String deviatedOriginalStartDate = DateUtils.format(DateUtils.getFirstDateOfYear(DateUtils.stringToDate(deviatedEndDate)));

		Date startDateByDataType = DateUtils.stringToDate(deviatedStartDate, "yyyy-MM-dd");
		// SUM, the default, fetches from the shifted start through the last day of the shifted end
		// month, with no datasource date. The branches below narrow that range.
		Date endDateByDataType = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(deviatedEndDate, "yyyy-MM-dd"));

		Date dataSourceDate = null;

		String dataType = elementCalculateParam.getElement().getString("datatype");
		// Trace with shifted dates 2020-04-01 and 2020-06-01. SUM gives 2020-04-01 to 2020-06-30.
		// START gives 2020-04-01 to 2020-04-30 with source date 2020-04-01. CUMULATIVE gives
		// 2020-01-01 to 2020-06-30. Any other datatype, null included, gives 2020-06-01 to
		// 2020-06-30 with source date 2020-06-01.
		if (!"SUM".equals(dataType)) {
			if ("START".equals(dataType)) {
				endDateByDataType = DateUtils.getLastDateOfMonth(startDateByDataType);
				dataSourceDate = DateUtils.getFirstDateOfMonth(endDateByDataType);
			} else if ("CUMULATIVE".equals(dataType)) {
				// 取当前年1月1号
				startDateByDataType = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(deviatedOriginalStartDate));
			} else {
				startDateByDataType = DateUtils.getFirstDateOfMonth(endDateByDataType);
				dataSourceDate = DateUtils.getFirstDateOfMonth(endDateByDataType);
			}
		}

		List<Map<String, String>> ruleMapList = ElementUtil.findNewRule(
				elementCalculateParam.getElement().getString("json_tag"),
				elementCalculateParam.getOrgId(), startDateByDataType, endDateByDataType, dataSourceDate);
		return new ElementFetchRuleParamDo(ruleMapList, deviatedStartDate, deviatedEndDate, startDateByDataType,
				endDateByDataType);
	}

		/**
		 * 由于是获取底层末级指标的数据，所以需根据底层指标配置的取数落库时间进行偏差获取
		 * 
		 * @param elementCalculateParam
		 * @return
		 */
	protected Map<String, String> getBottomElementOffsetDate(ElementCalculateParamDo elementCalculateParam) {

		DynamicObject element = elementCalculateParam.getElement();
		// A blank timedeviationcount means no shift; a value that is not numeric throws
		// NumberFormatException.
		int timeDeviationCount = EmptyCheckUtils.isEmpty(element.getString("timedeviationcount")) ? 0 : Integer.parseInt(element.getString("timedeviationcount").trim());

		// Start and end are each shifted by the same count through TimeDeviatedEnum and returned
		// as dash-separated date strings.
		String deviatedStartDate = TimeDeviatedEnum.getDeviatedDateByMonth(
				DateUtils.formatHMS(elementCalculateParam.getStartDate()), timeDeviationCount, "-");
		String deviatedEndDate = TimeDeviatedEnum.getDeviatedDateByMonth(
				DateUtils.formatHMS(elementCalculateParam.getEndDate()), timeDeviationCount, "-");

		Map<String, String> result = new HashMap<>(2);
		result.put("startDate", deviatedStartDate);
		result.put("endDate", deviatedEndDate);
		return result;
	}

	/**
	 * 获取取数规则的结果
	 * 
	 * @param elementCalculateParam
	 * @param datasourceMap
	 * @return
	 */
	public ElementCalculateResultDo doCalculateBottomElement(ElementCalculateDo elementCalculateParam,
			Map<String, List<DynamicObject>> datasourceMap) {

		List<Map<String, String>> ruleMapList = elementCalculateParam.getElementFetchRuleParam().getRuleMapList();
		Date runTime = new Date();
		DynamicObject element = elementCalculateParam.getElement();
		// The result starts out empty: value "null", emptyField true, denominatorZero false, not
		// saved. It is returned unchanged when there are no rules, no loaded table, or no fetched
		// values.
		ElementCalculateResultDo emptyResult = new ElementCalculateResultDo(element.getLong("id"),
				element.getString("number"), element.getString("name"), elementCalculateParam.getOrgId(),
				elementCalculateParam.getStartDate(), elementCalculateParam.getEndDate(), "null", runTime,
				elementCalculateParam.getElementFetchRuleParam().getStartDateByDataType(),
				elementCalculateParam.getElementFetchRuleParam().getEndDateByDataType(), false, true,
				element.getInt("timedeviationtype"));

		if (CollectionUtils.isEmpty(ruleMapList)) {
			return emptyResult;
		}
		List<BigDecimal> values = new ArrayList<>();
		// 处理日志
		StringJoiner joiner = new StringJoiner("\r\n");
		for (Map<String, String> ruleMap : ruleMapList) {
			// A rule with no table id, or whose table was not loaded by calculateBottomElement,
			// adds nothing.
			if (null == ruleMap || EmptyCheckUtils.isEmpty(ruleMap.get("tableidd"))) {
				continue;
			}
			String tableId = ruleMap.get("tableidd");
			List<DynamicObject> datasourceList = datasourceMap.get(tableId);
			if (CollectionUtils.isEmpty(datasourceList)) {
				continue;
			}
			// Values from every rule are pooled, and the fetch helper writes its log lines into
			// the shared joiner.
			values.addAll(getFetchRuleValue(elementCalculateParam, datasourceList, ruleMap, joiner));
		}
		if (joiner.length() > 0) {
			logger.info(joiner.toString());
		}
		if (CollectionUtils.isEmpty(values)) {
			return emptyResult;
		}
		// 多个结果进行累加
		BigDecimal value = values.stream().reduce(BigDecimal::add).get().setScale(4, RoundingMode.HALF_UP);
		emptyResult.setValue(value.toString());
		emptyResult.setEmptyField(false);
		return emptyResult;
	}

	/**
	 * 根据取数规则获取对应的值
	 * 
	 * @param elementCalculateParam
	 * @param datasourceList
	 * @param ruleMap
	 * @param joiner
	 * @return
	 */
	public List<BigDecimal> getFetchRuleValue(ElementCalculateDo elementCalculateParam, List<DynamicObject> datasourceList,
			Map<String, String> ruleMap, StringJoiner joiner) {
		// Builds a fetch request from the element, the table rows and the rule, then runs it. The
		// joiner gathers log text for the caller.
		return ElementFetchDataHelper.getInstance().fetchData(
				ElementFetchDataHelper.getInstance().build(elementCalculateParam, datasourceList, ruleMap), joiner);
	}

	/**
	 * 获取非底层数据结果
	 * 
	 * @param elementCalculateParamList
	 * @param elementDependencyElementMap
	 * @param calculatedResults
	 * @param topElementCodes
	 * @param elementCodeKeyMap
	 * @return
	 */
	public List<ElementCalculateResultDo> calculateNonBottomElementResult(List<ElementCalculateParamDo> elementCalculateParamList,
			Map<String, List<ElementDependencyElementDo>> elementDependencyElementMap,
			List<ElementCalculateResultDo> calculatedResults, Set<String> topElementCodes,
			Map<String, DynamicObject> elementCodeKeyMap) {

		// 可以计算的指标编码
		Set<String> canRecalculateElementCodes = new HashSet<>(16);

		// Readiness is judged by code alone, so a dependency counts as ready once it has a result
		// for any organization or period.
		Set<String> hasRecalculateElementCodes = calculatedResults.stream()
				.map(ElementCalculateResultDo::getElementCode).collect(Collectors.toSet());
		for (Map.Entry<String, List<ElementDependencyElementDo>> elementDependencyElementEntry : elementDependencyElementMap
				.entrySet()) {
			// An element is ready if its formula references nothing, or if every reference with a
			// non-zero id already has a result. Id-0 references are also skipped during
			// substitution.
			if (elementDependencyElementEntry.getValue().isEmpty() || hasRecalculateElementCodes.containsAll(
					elementDependencyElementEntry.getValue().stream()
							// 忽略指标ID为0的依赖项
							.filter(p -> p.getElementId() != 0).map(ElementDependencyElementDo::getElementCode)
							.collect(Collectors.toList()))) {
				canRecalculateElementCodes.add(elementDependencyElementEntry.getKey());
			}
		}

		List<ElementCalculateParamDo> canCalculateElements = elementCalculateParamList.stream()
				.filter(p -> canRecalculateElementCodes.contains(p.getElement().getString("number")))
				.collect(Collectors.toList());
		// No parameter is ready, so the remaining elements wait on something that will never be
		// computed, such as a cycle or an element with no parse result. This round logs and
		// returns empty, which also stops the recursion.
		if (CollectionUtils.isEmpty(canCalculateElements)) {
			logger.info(
					"==========kd.taxc.tctrc.business.calculate.element.ElementCalculateService.calculateNonBottomElementResult===进入无限循坏，无法算出的元素编码为:{}====其依赖元素为:{}====已有结果的元素编码为："
							+ "{}",
					String.join(",", canRecalculateElementCodes),
					SerializationUtils.toJsonString(elementDependencyElementMap.entrySet().stream()
							.filter(p -> canRecalculateElementCodes.contains(p.getKey())).collect(
									Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))),
					String.join(",",
							calculatedResults.stream().map(p -> p.getElementCode()).collect(Collectors.toList())));
			return new ArrayList<>(0);
		}
		List<ElementCalculateDo> elementCalculateParams = new ArrayList<>(16);

		for (ElementCalculateParamDo canCalculateElement : canCalculateElements) {
			ElementCalculateDo elementCalculateParam = new ElementCalculateDo(canCalculateElement.getElement(),
					canCalculateElement.getOrgId(), canCalculateElement.getOriginalStartDate(),
					canCalculateElement.getStartDate(), canCalculateElement.getEndDate(),
					canCalculateElement.getFormula());
			// The risk calculation period is carried over separately because the constructor does
			// not take it.
			elementCalculateParam.setRiskCalculatePeriod(canCalculateElement.getRiskCalculatePeriod());
			// Substitution runs here on the calling thread, before the tasks start, reading
			// calculatedResults as it stands after earlier rounds.
			replaceFormulaElementWithValue(elementCodeKeyMap, elementCalculateParam, elementDependencyElementMap,
					calculatedResults);
			elementCalculateParams.add(elementCalculateParam);
		}

		List<ElementCalculateDo> elementCalculates = new ArrayList<>(16);
		// No datasource map is passed, because non-bottom values come only from the substituted
		// formulas.
		ElementCalculateTask elementCalculateTask = new ElementCalculateTask(elementCalculateParams, null, this);
		List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(elementCalculateTask);
		// 收集异常信息
		StringJoiner errorMsg = new StringJoiner("\r\n");
		for (Future<Object> future : futures) {
			try {
				elementCalculates.addAll((List<ElementCalculateDo>) future.get(30, TimeUnit.SECONDS));
			} catch (Exception e) {
				errorMsg.add(ExceptionUtils.getExceptionStackTraceMessage(e));
			}
		}

		if (!StringUtils.isEmpty(errorMsg.toString())) {
			logger.info("=================kd.taxc.tctrc.business.calculate.element.ElementCalculateService.calculateNonBottomElementResult====error:{}",
					errorMsg.toString());
		}

		// Any future that failed contributes nothing, so its element simply has no result from
		// this round.
		List<ElementCalculateResultDo> result = elementCalculates.stream()
				.map(ElementCalculateDo::getElementCalculateResult).collect(Collectors.toList());

		StringJoiner logJoiner = new StringJoiner("\r\n");
		// Top results are flagged, and so are the results of the dependencies their formulas used,
		// recursively. A ready top element always has a dependency-map entry, because readiness
		// required one.
		result.forEach(p -> {
			if (topElementCodes.contains(p.getElementCode())) {
				p.setSaveDb(true);
				for (ElementDependencyElementDo dependencyElement : elementDependencyElementMap
						.get(p.getElementCode())) {
					addSaveDbChildElement(elementCodeKeyMap, dependencyElement, p, elementDependencyElementMap,
							calculatedResults, logJoiner);
				}
			}
		});

		if (logJoiner.length() > 0) {
			logger.error(logJoiner.toString());
		}
		// Ready codes are dropped from the work list, so each round removes at least one parameter
		// and the recursion depth is bounded by the number of distinct non-bottom codes.
		elementCalculateParamList = elementCalculateParamList.stream()
				.filter(p -> !canRecalculateElementCodes.contains(p.getElement().getString("number")))
				.collect(Collectors.toList());

		// New results are added before the next round so that elements depending on them become
		// ready.
		calculatedResults.addAll(result);
		if (CollectionUtils.isEmpty(elementCalculateParamList)) {
			return result;
		}

		result.addAll(calculateNonBottomElementResult(elementCalculateParamList, elementDependencyElementMap,
				calculatedResults, topElementCodes, elementCodeKeyMap));

		return result;
	}

	private void replaceFormulaElementWithValue(Map<String, DynamicObject> elementCodeKeyMap,
			ElementCalculateDo elementCalculateParam,
			Map<String, List<ElementDependencyElementDo>> elementDependencyElementMap,
			List<ElementCalculateResultDo> calculatedResults) {

		DynamicObject element = elementCalculateParam.getElement();

		List<ElementDependencyElementDo> dependencyElements = elementDependencyElementMap
				.get(element.getString("number"));
		// An element with no parsed dependencies keeps its formula unchanged.
		if (CollectionUtils.isEmpty(dependencyElements)) {
			return;
		}

		String formula = elementCalculateParam.getFormula();

		Map<String, String> replaceValueMap = new HashMap<>(dependencyElements.size());
		// Stays true unless at least one dependency has a non-empty result; it also stays true
		// when every reference has id 0.
		Boolean isEmptyField = true;
		for (ElementDependencyElementDo dependencyElement : dependencyElements) {
			if (dependencyElement.getElementId() == 0) {
				continue;
			}
			// A dependency with no result, an empty result, or a zero denominator is replaced by
			// "0".
			String replaceValue = "0";
			// The reference text is cut from the current formula by index and used as a literal
			// key, so every occurrence of that text gets the same value.
			String originalValue = formula.substring(dependencyElement.getStartIndex(),
					dependencyElement.getEndIndex());

			// The dependency's result is looked up at its own granularity. For example, a monthly
			// parent for 2020-03-01 to 2020-03-31 with a quarterly dependency looks for the
			// dependency result dated 2020-01-01 to 2020-03-31, with the end normalized to start
			// of day.
			Map<String, Date> dependencyActualDate = getDependencyActualDate(
					elementCodeKeyMap.get(dependencyElement.getElementCode()), elementCalculateParam.getStartDate(),
					elementCalculateParam.getEndDate());

			ElementCalculateResultDo elementCalculateResult = calculatedResults.stream()
					.filter(p -> p.getElementId().longValue() == dependencyElement.getElementId().longValue()
							&& p.getOrgId().equals(elementCalculateParam.getOrgId())
							&& p.getStartDate().equals(dependencyActualDate.get("startDate"))
							&& p.getEndDate().equals(DateUtils.getFirstDateOfDay(dependencyActualDate.get("endDate"))))
					.findFirst().orElse(null);

			if (elementCalculateResult != null && !elementCalculateResult.getEmptyField()) {
				isEmptyField = false;
				if (!elementCalculateResult.getDenominatorZero()) {
					replaceValue = elementCalculateResult.getValue();
				}
			}
			replaceValueMap.put(originalValue, replaceValue);

		}
		// 依赖的指标全部取数失败，当前指标的值一定是空
		if (isEmptyField) {
			// The preset empty result makes doCalculateNonBottomElement return it without
			// evaluating the formula.
			elementCalculateParam.setElementCalculateResult(new ElementCalculateResultDo(element.getLong("id"),
					element.getString("number"), element.getString("name"), elementCalculateParam.getOrgId(),
					elementCalculateParam.getStartDate(), elementCalculateParam.getEndDate(), "null", new Date(),
					elementCalculateParam.getStartDate(), elementCalculateParam.getEndDate(), false, true,
					element.getInt("timedeviationtype")));
			return;
		}
		for (Map.Entry<String, String> replaceValueEntry : replaceValueMap.entrySet()) {
			// Each key's text is replaced wherever it occurs in the formula.
			formula = formula.replace(replaceValueEntry.getKey(), replaceValueEntry.getValue());
		}
		elementCalculateParam.setFormula(formula);

	}

	/**
	 * 根据依赖指标的时间偏差类型获取实际的计算日期，例如2020-03-01，如果时间偏差类型为季，则返回[2020-01-01，2020-03-31]
	 * 
	 * @param dependencyElement
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	protected Map<String, Date> getDependencyActualDate(DynamicObject dependencyElement, Date startDate, Date endDate) {

		Map<String, Date> result = new HashMap<>(2);
		result.put("startDate", startDate);
		result.put("endDate", endDate);

		// The dependency element must carry a timedeviationtype. Any type other than season,
		// half-year or year keeps the given dates.
		String deviationType = dependencyElement.getString("timedeviationtype");
		if (deviationType.equals(TimeDeviatedEnum.TIME_DEVIATION_SEASON.getDeviatedType())) {
			result.put("startDate", DateUtils.getFirstDateOfSeason(startDate));
			result.put("endDate", DateUtils.getLastDateOfSeason(endDate));
		} else if (deviationType.equals(TimeDeviatedEnum.TIME_DEVIATION_HALF_YEAR.getDeviatedType())) {
			result.put("startDate", DateUtils.getFirstDateOfHalfYear(startDate));
			result.put("endDate", DateUtils.getLastDateOfHalfYear(endDate));
		} else if (deviationType.equals(TimeDeviatedEnum.TIME_DEVIATION_YEAR.getDeviatedType())) {
			result.put("startDate", DateUtils.getFirstDateOfYear(startDate));
			result.put("endDate", DateUtils.getLastDateOfYear(endDate));
		}
		return result;
	}

	/**
	 * 获取非底层数据计算结果
	 * 
	 * @param elementCalculateParam
	 * @return
	 */
	public ElementCalculateResultDo doCalculateNonBottomElement(ElementCalculateDo elementCalculateParam) {

		// A result preset during substitution because every dependency was empty is returned
		// as-is.
		if (elementCalculateParam.getElementCalculateResult() != null
				&& elementCalculateParam.getElementCalculateResult().getEmptyField()) {
			return elementCalculateParam.getElementCalculateResult();
		}

		Map<String, Date> nonBottomElementOffsetDate = getNonBottomElementOffsetDate(elementCalculateParam);
		DynamicObject element = elementCalculateParam.getElement();
		String formula = elementCalculateParam.getFormula();
		// Checked on the formula after substitution. A zero denominator gives value "null" with
		// denominatorZero true and emptyField false, so the result is not counted as empty.
		boolean isDenominatorZero = RiskCalSerivce.isDenominatorZero(formula);
		if (isDenominatorZero) {
			return new ElementCalculateResultDo(element.getLong("id"), element.getString("number"),
					element.getString("name"), elementCalculateParam.getOrgId(), elementCalculateParam.getStartDate(),
					elementCalculateParam.getEndDate(), "null", new Date(), nonBottomElementOffsetDate.get("startDate"),
					nonBottomElementOffsetDate.get("endDate"), true, false, element.getInt("timedeviationtype"));
		}

		// Four decimal places and toPlainString keep the stored text free of exponent notation.
		String value = BigDecimalUtil.setScale(CalculateService.calculate(formula), 4)
				.toPlainString();

		return new ElementCalculateResultDo(element.getLong("id"), element.getString("number"),
				element.getString("name"), elementCalculateParam.getOrgId(), elementCalculateParam.getStartDate(),
				elementCalculateParam.getEndDate(), value, new Date(), nonBottomElementOffsetDate.get("startDate"),
				nonBottomElementOffsetDate.get("endDate"), false, false, element.getInt("timedeviationtype"));
	}

	/**
	 * 获取非底层指标的取数开始和结束日期
	 * 
	 * @param elementCalculateParam
	 * @return
	 */
	protected Map<String, Date> getNonBottomElementOffsetDate(ElementCalculateDo elementCalculateParam) {
		// Unlike bottom elements, non-bottom elements are not shifted: their element dates equal
		// the period dates.
		Map<String, Date> result = new HashMap<>(2);
		result.put("startDate", elementCalculateParam.getStartDate());
		result.put("endDate", elementCalculateParam.getEndDate());
		return result;
	}

	/**
	 * 将需保存指标的表达式中依赖的指标（递归）也标记为需要保存
	 * @param elementCodeKeyMap
	 * @param dependencyElement
	 * @param parentElementCalculateResult
	 * @param elementDependencyElementMap
	 * @param calculatedResults
	 * @param logJoiner
     */
	protected void addSaveDbChildElement(Map<String, DynamicObject> elementCodeKeyMap,
			ElementDependencyElementDo dependencyElement, ElementCalculateResultDo parentElementCalculateResult,
			Map<String, List<ElementDependencyElementDo>> elementDependencyElementMap,
			List<ElementCalculateResultDo> calculatedResults, StringJoiner logJoiner) {

		// A referenced code that is not in the element map is logged against the parent code and
		// skipped.
		if (!elementCodeKeyMap.containsKey(dependencyElement.getElementCode())) {
			logJoiner.add("element code is：" + parentElementCalculateResult.getElementCode()
					+ " formula exists exception data，it's code is：" + dependencyElement.getElementCode());
			return;
		}

		// Finds the dependency result that was actually substituted, at the dependency's own
		// aligned period.
		Map<String, Date> dependencyActualDate = getDependencyActualDate(
				elementCodeKeyMap.get(dependencyElement.getElementCode()), parentElementCalculateResult.getStartDate(),
				parentElementCalculateResult.getEndDate());
		ElementCalculateResultDo elementCalculateResult = calculatedResults.stream()
				.filter(p -> p.getElementId().longValue() == dependencyElement.getElementId().longValue()
						&& p.getOrgId().equals(parentElementCalculateResult.getOrgId())
						&& p.getStartDate().equals(dependencyActualDate.get("startDate"))
						&& p.getEndDate().equals(DateUtils.getFirstDateOfDay(dependencyActualDate.get("endDate"))))
				.findFirst().orElse(null);
		if (elementCalculateResult == null) {
			return;
		}

		// The dependency result is also looked for at the parent's exact period, so the saved rows
		// line up with the parent.
		ElementCalculateResultDo actualDependencyElementResult = calculatedResults.stream()
				.filter(p -> p.getElementId().longValue() == dependencyElement.getElementId().longValue()
						&& p.getOrgId().equals(parentElementCalculateResult.getOrgId())
						&& p.getStartDate().equals(parentElementCalculateResult.getStartDate())
						&& p.getEndDate().equals(parentElementCalculateResult.getEndDate()))
				.findFirst().orElse(null);
		if (actualDependencyElementResult == null) {
			// If missing, a copy is made with the parent's period but the dependency's value and
			// element dates. It is added to the shared list so that it gets saved. For example, a
			// monthly parent in March 2020 with a yearly dependency stores the 2020 value under
			// the March dates.
			actualDependencyElementResult = new ElementCalculateResultDo(elementCalculateResult.getElementId(),
					elementCalculateResult.getElementCode(), elementCalculateResult.getElementName(),
					elementCalculateResult.getOrgId(), parentElementCalculateResult.getStartDate(),
					parentElementCalculateResult.getEndDate(), elementCalculateResult.getValue(),
					elementCalculateResult.getRunTime(), elementCalculateResult.getEleStartDate(),
					elementCalculateResult.getEleEndDate(), elementCalculateResult.getDenominatorZero(),
					elementCalculateResult.getEmptyField(), elementCalculateResult.getElementCalCycle());
			calculatedResults.add(actualDependencyElementResult);
		}

		actualDependencyElementResult.setSaveDb(true);

		List<ElementDependencyElementDo> dependencyElements = elementDependencyElementMap
				.get(actualDependencyElementResult.getElementCode());
		if (CollectionUtils.isEmpty(dependencyElements)) {
			return;
		}
		// Nested dependencies are also aligned to the top parent's period, because the parent
		// result is passed down unchanged rather than this dependency's result.
		for (ElementDependencyElementDo dependencyElementDo : dependencyElements) {
			addSaveDbChildElement(elementCodeKeyMap, dependencyElementDo, parentElementCalculateResult,
					elementDependencyElementMap, calculatedResults, logJoiner);
		}
	}


	/**
	 * 保存计算结果
	 * @param elementCalculateResults
	 */
	private void saveElementRecalculateResult(List<ElementCalculateResultDo> elementCalculateResults) {

		// Loads the existing rows for these results and this use type: ids first, then the full
		// objects.
		List<Long> elementResultIds = ElementResultBusiness.queryElementResult(elementCalculateResults, getUseType(),
				"id").stream().map(p -> p.getLong("id")).collect(Collectors.toList());

		DynamicObject[] elementResults = ElementResultBusiness.getElementResults(elementResultIds);

		List<DynamicObject> saveElementResults = new ArrayList<>(elementCalculateResults.size());

		for (ElementCalculateResultDo elementCalculateResult : elementCalculateResults) {
			if (!elementCalculateResult.getSaveDb()) {
				continue;
			}

			// End dates are stored at start of day, matching how the parameter keys and lookups
			// normalize them.
			Date firstTimeOfEndDate = DateUtils.getFirstDateOfDay(elementCalculateResult.getEndDate());
			Predicate<DynamicObject> predicate = p -> (elementCalculateResult.getOrgId()
					.equals(p.getString("org.id"))
					&& p.getLong("elementdef.id") == elementCalculateResult.getElementId()
					&& p.getDate("startdata").compareTo(elementCalculateResult.getStartDate()) == 0
					&& p.getDate("enddata").compareTo(firstTimeOfEndDate) == 0);

			// The comparator is reversed, so min returns the matching row with the latest runtime.
			// Any older duplicates are left untouched.
			Optional<DynamicObject> optional = Arrays.stream(elementResults).filter(predicate)
					.min((a, b) -> b.getDate("runtime").compareTo(a.getDate("runtime")));
			// When there is no match, a new tdm_element_result row is created.
			DynamicObject elementResultObject = optional.orElseGet(
					this::newElementResultObject);

			// Only new rows lack an org; existing rows keep their org and elementdef.
			if (elementResultObject.get("org") == null) {
				elementResultObject.set("org", elementCalculateResult.getOrgId());
				elementResultObject.set("elementdef", elementCalculateResult.getElementId());
			}
			elementResultObject.set("element", elementCalculateResult.getElementCode());
			elementResultObject.set("name", elementCalculateResult.getElementName());
			elementResultObject.set("startdata", elementCalculateResult.getStartDate());
			elementResultObject.set("enddata", firstTimeOfEndDate);

			elementResultObject.set("value", elementCalculateResult.getValue());
			// The "null" text is stored as a numeric zero, while the value field keeps "null"; any
			// other non-numeric text would throw here.
			elementResultObject.set("numericvalue",
					"null".equals(elementCalculateResult.getValue()) ? BigDecimal.ZERO
							: new BigDecimal(elementCalculateResult.getValue()));
			elementResultObject.set("runtime", elementCalculateResult.getRunTime());
			elementResultObject.set("elestartdate", elementCalculateResult.getEleStartDate());
			elementResultObject.set("eleenddate", elementCalculateResult.getEleEndDate());
			elementResultObject.set("usetype", getUseType());
			elementResultObject.set("isdenominatorzero", elementCalculateResult.getDenominatorZero());
			elementResultObject.set("isemptyfield", elementCalculateResult.getEmptyField());

			saveElementResults.add(elementResultObject);

			// The row id is written back onto the result that the caller gets.
			elementCalculateResult.setElementResultId(elementResultObject.getString("id"));
		}

		// All rows, new and updated, are saved in a single batch call.
		SaveServiceHelper.save(saveElementResults.toArray(new DynamicObject[0]));
	}

	private DynamicObject newElementResultObject() {
		return BusinessDataServiceHelper.newDynamicObject("tdm_element_result");
	}

	/**
	 * The use type is used both to find existing rows and to stamp saved ones, so an overriding
	 * subclass keeps its rows apart from rows with use type "1".
	 */
	protected String getUseType() {
		return "1";
	}

}
