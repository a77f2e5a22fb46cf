/*
 * Static helpers that work out which organization ids the current user may see or pick in this tax
 * module. Each one calls permission or tax-data services with the user id from the request
 * context. It then narrows the ids by intersecting lists with retainAll, or by keeping the entries
 * a license batch check maps to false. Most wrappers turn a failed or empty service result into a
 * new empty list. fseven feeds one of these id lists into the filter of an organization F7
 * selector.
 */
package kd.taxc.tctrc.business.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.OrgFuncEnum;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.utils.EmptyCheckUtils;
import kd.taxc.tctrc.business.license.TctrcLicenseCheckBusiness;
import kd.taxc.tctrc.common.enums.LicenseTaxEnum;
import kd.taxc.tctrc.common.helper.LicenseCheckServiceHelper;
import kd.taxc.tctrc.common.helper.OrgServiceHelper;
import kd.taxc.tctrc.common.helper.TaxcMainServiceHelper;
import kd.taxc.tctrc.common.util.OrgUtils;
import kd.taxc.tctrc.common.util.TreeUtils;

/**
* @description tctrc模块获取税务组织信息引用
**/
public class TctrcTaxorgCommonBusiness {
    //是否查询全部
    public static final String allFlagOne = "1";
    /**
     * @description 是否有特定权限
     **/
    public static Boolean checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId){
        TaxResult<Boolean> result=PermDataServiceHelper.checkPermission(userId, orgId, appId, entityNum, permItemId);
        // Starts at false, so a null result or any code other than the success code reports no
        // permission.
        boolean hasSpecificPerm = false;
        if (EmptyCheckUtils.isNotEmpty(result) && StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(),result.getCode())){
            hasSpecificPerm = result.getData();
        }
        return hasSpecificPerm;
    }

    /**
     * 查询所有有权限的组织
     *
     */
    public static TaxResult<List<Long>> getAllOrg() {
        // Returns the service wrapper unchanged, so callers must check its code and data
        // themselves.
        return TaxcCombineDataServiceHelper.queryOrgIdByViewWithPerm(Long.valueOf(RequestContext.get().getCurrUserId()), OrgFuncEnum.TAX.getNumber(), true);
    }
    /**
     * 判断是否是税务组织
     *
     */
    public static TaxResult<Boolean> isOrg(Long orgId) {
        return TaxcOrgDataServiceHelper.isTaxcOrgExistByOrgId(orgId);
    }
    /**
     * 查询有权限的组织
     *
     */
    public static List<Long> queryTaxcOrgIdByIsTaxpayerWithPerm() {
        // Checks for a null result here, unlike most wrappers below.
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryTaxcOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId(), null, true);
        if (taxResult != null && taxResult.isSuccess() && CollectionUtils.isNotEmpty(taxResult.getData())) {
            return taxResult.getData();
        }
        // A null result, a failed call or empty data all yield a new mutable empty list.
        return new ArrayList<>();
    }
    /**
     * 组织F7过滤
     * 
     */
    public static void fseven(BeforeF7SelectEvent args, Boolean multiSelect, String allFlag) {
		// The cast requires the F7 to open a list form, because the id filter is added to its list
		// filter parameter.
		ListShowParameter formShowParameter = (ListShowParameter) args.getFormShowParameter();
		// The view scheme number and the org function id both get the tax function number.
		formShowParameter.setCustomParam("orgViewSchemeNumber", OrgFuncEnum.TAX.getNumber());// 税务组织视图方案编号
		formShowParameter.getCustomParams().put("orgFuncId", OrgFuncEnum.TAX.getNumber());
		formShowParameter.setCaption(ResManager.loadKDString("税务组织", "TctrcTaxorgCommonBusiness_0", "taxc-tctrc-business"));

        List<Long> orgIds = null;
        // Only allFlag "1" takes every taxpayer-main org the user has permission for. Any other
        // value, null included, takes the intersection computed by getOrgTaxpayerLists.
        if(org.apache.commons.lang3.StringUtils.equals(allFlag, allFlagOne)){
            orgIds = getOrgTaxpayerAllLists();
        }else{
            orgIds = getOrgTaxpayerLists();
        }
        if (CollectionUtils.isEmpty(orgIds)) {
            // With no ids, no id filter is added and multiSelect is left as it was.
            return;
        }
        // 检查license
        boolean checkLicense = TctrcLicenseCheckBusiness.isCheckLicense();
        if (checkLicense) {
            // Only ids that are present in the map with the value false are kept. For orgIds
            // [1,2,3] and map {1:false, 2:true}, the filter becomes id in [1]; 3 is dropped
            // because it is absent.
            Map<Long, Boolean> licenseBatchCheck = TctrcLicenseCheckBusiness.orgLicenseBatchCheck(orgIds);
            List<Long> filterOrgIds = new ArrayList<>(12);
            // When the map is empty, no filter is added at all.
            if (!ObjectUtils.isEmpty(licenseBatchCheck)) {
                for (Long orgId : orgIds) {
                    if (licenseBatchCheck.containsKey(orgId)) {
                        if (!licenseBatchCheck.get(orgId)) {
                            filterOrgIds.add(orgId);
                        }
                    }
                }
                // filterOrgIds can be empty here, which gives an "in" condition with no values.
                QFilter orgIdsFilter = new QFilter("id", "in", filterOrgIds);
                formShowParameter.getListFilterParameter().getQFilters().add(orgIdsFilter);
            }
        } else {
            QFilter orgIdsFilter = new QFilter("id", "in", orgIds);
            formShowParameter.getListFilterParameter().getQFilters().add(orgIdsFilter);
        }
        // A null multiSelect keeps the form's current selection mode.
        if (multiSelect != null) {
            formShowParameter.setMultiSelect(multiSelect);
        }
	 }
    /**
     * 查询有权限的纳税主体组织
     * 
     */
    public static List<Long> getOrgTaxpayerAllLists(){
        TaxResult<List<Long>> result=TaxcCombineDataServiceHelper.queryTaxcMainOrgIdsByTaxpayerWithPerm(RequestContext.get().getCurrUserId());
        // The result is used without a null check; a success with empty data still gives a new
        // empty list.
        if(result.isSuccess() && !CollectionUtils.isEmpty(result.getData())){
            return result.getData();
        }
        return new ArrayList<>();
    }
    /**
     * 查询是纳税组织并且有权限的组织
     * 
     */
    public static List<Long> queryTaxcMainOrgIdByIsTaxpayerWithPerm() {
        TaxResult<List<Long>> taxResult=TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long.valueOf(RequestContext.get().getCurrUserId()));
        if(taxResult.isSuccess() && !CollectionUtils.isEmpty(taxResult.getData())){
            return taxResult.getData();
        }
        // Same fallback pattern as the methods above, with a zero-capacity empty list.
        return new ArrayList<>(0);
    }
    /**
     * 查询有权限的税务组织
     * 
     */
    public static List<Long> queryTaxcOrgIdWithPerm() {
        // The second argument is passed as null.
        TaxResult<List<Long>> result=TaxcCombineDataServiceHelper.queryTaxcOrgIdWithPerm(RequestContext.get().getCurrUserId(),null);
        if(result.isSuccess() && !CollectionUtils.isEmpty(result.getData())){
            return result.getData();
        }
        return new ArrayList<>(0);
    }
    /**
     * 查询有权限而且是纳税组织
     * 
     */
    public static List<Long> getOrgTaxpayerLists(){
        TaxResult<List<Long>> result=TaxcCombineDataServiceHelper.queryOrgIdByViewWithPerm(Long.valueOf(RequestContext.get().getCurrUserId()), OrgFuncEnum.TAX.getNumber());
        TaxResult<List<Long>> taxpayerResult=TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long.valueOf(RequestContext.get().getCurrUserId()));
        // Both calls must succeed and return data, or the method returns an empty list.
        if(result.isSuccess() && !CollectionUtils.isEmpty(result.getData()) && taxpayerResult.isSuccess() && !CollectionUtils.isEmpty(taxpayerResult.getData())){
            // retainAll changes the list held by the first result in place. For view ids [1,2,3]
            // and taxpayer ids [2,3,4], the method returns [2,3].
            result.getData().retainAll(taxpayerResult.getData());
            return result.getData();
        }
        return new ArrayList<>();
    }

    /**
     * 根据应用Id、业务实体编码、权限id查询有权限的纳税组织Id(传什么权限取什么权限)
     * @param appId     应用Id
     * @param entityNum 业务实体编码
     * @param perm      权限id
     */
    public static List<Long> queryOrgIdWithPerm(String appId, String entityNum, String perm) {
        long userId = RequestContext.get().getCurrUserId();
        // Reads the orgs the current user holds for the given app, entity and permission item.
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId,appId,entityNum,perm);
        // The permission result is turned into org rows, whose "id" values are collected below.
        DynamicObjectCollection orgCollection = TreeUtils.queryOrgListHasPermission(hasPermOrgResult,true);
        if (CollectionUtils.isEmpty(orgCollection)) {
            return new ArrayList<>(0);
        }

        List<Long> orgIds = orgCollection.stream().map(p -> p.getLong("id")).collect(Collectors.toList());

        //校验许可
        LicenseTaxEnum taxEnum = LicenseTaxEnum.getEnumInstanceByAppid(appId);
        // If the appId maps to a LicenseTaxEnum constant, the permitted ids are returned with no
        // license check. Only other app ids go through checkBatch.
        if(taxEnum!=null){
            return orgIds;
        }
        Map<Long,Boolean> licenseCheckMap = LicenseCheckServiceHelper.checkBatch(orgIds, appId);
        // Keeps keys mapped to false. The output order follows the map's iteration, not orgIds.
        return licenseCheckMap.entrySet().stream().filter(p -> !p.getValue()).map(p -> p.getKey()).collect(Collectors.toList());
    }

    /**
     * 根据组织属性、组织id查询带有指定组织属性且存在于orgIds中的组织
     * 
     * @param orgAttrIds 组织属性ids
     * @param orgIds  税务组织ids
     */
    public static List<Long> queryOrgIdByAttrAndOrg(List<Long> orgAttrIds,List<Long> orgIds) {
        if(CollectionUtils.isEmpty(orgAttrIds)){
            // Without attribute ids there is nothing to match, so the result is empty.
            return new ArrayList<>(0);
        }
        // An empty org id list is passed in, so the lookup is driven by the attribute ids alone.
        List<Long> orgIdList = TaxcMainServiceHelper.queryTaxcMainOrgIdsByOrgIdsAndOrgAttrIds(new ArrayList<>(),orgAttrIds);
        
        // Keeps only ids also found in orgIds. Each contains call scans that list.
        return orgIdList.stream().filter(v -> orgIds.contains(v)).collect(Collectors.toList());
        
    }

    /**
     * 查询指定父节点下基层组织带有指定组织属性的
     * 
     * @param orgAttrIds 组织属性ids
     * @param parentOrgId 父节点
     * @param entityName 查询的业务实体
     */
    public static List<Long> queryOrgIdByOrgAttrAndParentOrg(List<Long> orgAttrIds,Long parentOrgId,String entityName) {
    	    if(CollectionUtils.isEmpty(orgAttrIds)){
    	        return new ArrayList<>(0);
    	    }
    	    // Subordinates are already limited to orgs the user may use for this entity, through
    	    // queryChildOrgId.
    	    List<Long> subOrgIds = queryChildOrgId(parentOrgId, entityName);
    	    if (CollectionUtils.isEmpty(subOrgIds)) {
            return new ArrayList<>(0);
        }
    	    
        // Reads the attribute and org columns of tctb_tax_main rows for those subordinate orgs.
        DynamicObjectCollection orgList = QueryServiceHelper.query("tctb_tax_main", "orgattr.fbasedataid,orgid", new QFilter[] { new QFilter("orgid", "in", subOrgIds) });
        if (CollectionUtils.isEmpty(orgList)) {
        		return new ArrayList<>(0);
        }
        // An org id is added once for each matching row, so repeated rows for one org give
        // repeated ids.
        List<Long> orgIds = orgList.stream().filter(v -> orgAttrIds.contains(v.getLong("orgattr.fbasedataid"))).map(e -> e.getLong("orgid")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(orgIds)) {
          return new ArrayList<>(0);
        }
        
        // Intersects again with the taxpayer-main orgs carrying these attributes. A failed or
        // empty service result empties the answer even when rows matched above.
        TaxResult<List<Long>> result=TaxcMainDataServiceHelper.queryTaxcMainOrgIdsByOrgIdsAndOrgAttrIds(new ArrayList<>(0),orgAttrIds);
        if(result.isSuccess() && !CollectionUtils.isEmpty(result.getData())){
        		orgIds.retainAll(result.getData());
            return orgIds;
        }
        return new ArrayList<>(0);
    }
    /**
	    * @Description 查询父级组织下有权限的纳税组织id（权限位：47156aff000000ac）
	    * @param parentOrgId 父级组织id
	    * @param entityName 业务实体
	 */
    public static List<Long> queryChildOrgId(Long parentOrgId,String entityName) {
        // Walks the subordinates of parentOrgId in the local default organization view.
        List<Long> subOrgIds =   OrgUnitServiceHelper.getAllSubordinateOrgs(OrgUtils.getLocalDefaultViewId(), Collections.singletonList(parentOrgId), true);
        if (CollectionUtils.isEmpty(subOrgIds)) {
            return new ArrayList<>(0);
        }
        //获取业务实体下有权限的纳税组织
        List<Long> permitOrgIds = queryTaxcMainOrgIdByIsTaxpayerWithPerm("tctrc",entityName,"47156aff000000ac");
        if (CollectionUtils.isEmpty(permitOrgIds)) {
            return new ArrayList<>(0);
        }
        // Narrows the subordinate list in place to the permitted orgs.
        subOrgIds.retainAll(permitOrgIds);
        return subOrgIds;
    }
    /**
     * 根据业务实体校验纳税组织查询
     * 
     */
    public static List<Long> queryTaxcMainOrgIdByIsTaxpayerWithPerm(String appId,String permBizObj,String perm) {
    	TaxResult<List<Long>> taxResult=TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long.valueOf(RequestContext.get().getCurrUserId()),appId, permBizObj, perm);
    	// On success the data is returned unchanged, without the empty-data check the other
    	// wrappers apply. Only a null or failed result becomes an empty list.
    	if(taxResult!=null && taxResult.isSuccess()) {
    	    return taxResult.getData();
        }
        return new ArrayList<>(0);
    }
    /**
     * 判断组织的启用和禁用状态
     * 
     */
    public static String getOrgStatusById(String orgId) {
    	    // Passes the string id straight through to the tctrc org helper.
    	    return OrgServiceHelper.getOrgStatusById(orgId);
    }
    /**
     * 获取是纳税主体且许可校验通过的下级组织
     * 
     */
    public static List<Long> getChildOrgByIsTaxpayerWithLicense(Long parentOrgId) {
        // No user permission is applied here; the subordinates are narrowed only by taxpayer
        // status and license.
        List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(OrgUtils.getLocalDefaultViewId(), Collections.singletonList(parentOrgId),true);
        if(CollectionUtils.isEmpty(subOrgIds)){
            return new ArrayList<>(0);
        }
        List<Long> orgIds = TaxcMainServiceHelper.queryTaxcMainOrgIds();
        if(CollectionUtils.isEmpty(orgIds)){
            return new ArrayList<>(0);
        }
        // For subordinates [10,11,12] and taxpayer-main orgs [11,12,13], this leaves [11,12].
        subOrgIds.retainAll(orgIds);
        Map<Long, Boolean> map = LicenseCheckServiceHelper.checkBatch(subOrgIds, "tctrc");
        // Checks the license against the fixed "tctrc" app and keeps the ids mapped to false.
        return map.entrySet().stream().filter(p -> !p.getValue()).map(p -> p.getKey()).collect(Collectors.toList());
    }
}
