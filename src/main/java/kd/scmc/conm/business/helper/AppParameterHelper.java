package kd.scmc.conm.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * App参数服务类
 */
public class AppParameterHelper {

	/**
	 * 根据单据标识统一获取App参数
	 * 
	 * @param formId 单据标识
	 * @param orgId  组织id
	 * @param key    参数key
	 * @return 参数
	 */
	public static Object getAppParameterByFormId(String formId, Long orgId, String key) {
		// Returns null when the form has no config or the config has no app id.
		FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
		if (formConfig != null && formConfig.getAppId() != null) {
			// The org view type is taken from the form's business app, not passed in by the
			// caller.
			String orgViewType = BizAppHelper.getBizAppOrgFuncByFormId(formId);
			return getAppParameterByAppNumber(formConfig.getAppId(), orgViewType, orgId, key);
		}
		return null;
	}

	/**
	 * 根据appnumber、组织视图类型、组织、参数key统一获取App参数
	 * 
	 * @param appNumber   appnumber
	 * @param orgViewType 组织视图类型：createOrg(默认)、adminOrg
	 * @param orgId       组织id
	 * @param key         参数key
	 * @return 参数
	 */
	public static Object getAppParameterByAppNumber(String appNumber, String orgViewType, Long orgId, String key) {
		String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
		return getAppParameter(appId, orgViewType, orgId, key);
	}

	/**
	 * 批量获取appnumber、组织视图类型、组织、参数key 的参数
	 * 
	 * @param appNumber   appnumber
	 * @param orgViewType 组织视图类型：自定义单据包括(creatorOrg、adminOrg),默认全局(creatorOrg)
	 * @param orgIds      组织id集合
	 * @param key         参数key
	 * @return 参数
	 */
	public static Map<String, Object> batchGetAppParameter(String appNumber, String orgViewType, List<Long> orgIds,
			String key) {
		String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
		AppParam appParam = new AppParam();
		// The account book id is always 0 here, as in the single-value lookups.
		appParam.setActBookId(0L);
		appParam.setAppId(appId);
		appParam.setViewType(orgViewType);
		// The result keeps the loaded map's keys. An org whose parameters lack the key maps to
		// null.
		Map<String, Map<String, Object>> map = SystemParamServiceHelper.loadBatchAppParameterByOrg(appParam, orgIds);
		HashMap<String, Object> result = new HashMap<String, Object>();
		map.entrySet().stream().forEach(e -> {
			Map<String, Object> value = e.getValue();
			result.put(e.getKey(), value.get(key));
		});
		return result;
	}

	/**
	 * 根据开发者接入的appid或者appnumber、组织包括职能组织视图、组织、参数key获取App参数
	 * 
	 * @param appId    开发者接入的appid或者appnumber
	 * @param viewType 组织视图类型
	 * @param orgId    组织id
	 * @param key      参数key
	 * @return 参数
	 */
	public static Object getAppParameter(String appId, String viewType, Long orgId, String key) {
		// Reads from the parameter cache with account book id 0.
		AppParam appParam = new AppParam(appId, viewType, orgId, 0L);
		return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
	}

	public static Map<String, Object> getConmAppParameter(String viewType, Long orgId) {
		// Uses a fixed app id and returns the whole parameter map rather than a single key.
		AppParam appParam = new AppParam("04FF=O0EMI=4", viewType, orgId, 0L);
		return SystemParamServiceHelper.loadAppParameterFromCache(appParam);
	}

}
