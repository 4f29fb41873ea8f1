/*
 * Builds a name-to-value map of one app's parameters for one org, reading the app as a number
 * first and else as an id. The batch form does this for each org, keyed by the org id as text.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * Stand-in for the host platform's app parameters: each value is a stored "bos_appparameter"
 * record with "appid" (app id), "org" (org id), "name" and "value". An app may be named by its id
 * or by its number.
 */
public class SystemParamServiceHelper {

    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        Map<String, Object> parameters = new HashMap<>();
        String appId = resolveAppId(appParam.getAppId());
        if (appId == null || appParam.getOrgId() == null) {
            return parameters;
        }
        DynamicObject[] records = BusinessDataServiceHelper.load("bos_appparameter", "name,value",
                new QFilter[]{new QFilter("appid", "=", appId), new QFilter("org", "=", appParam.getOrgId())});
        for (DynamicObject record : records) {
            parameters.put(record.getString("name"), record.get("value"));
        }
        return parameters;
    }

    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        return loadAppParameterFromCache(appParam).get(key);
    }

    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrg(AppParam appParam, List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            AppParam one = new AppParam(appParam.getAppId(), appParam.getViewType(), orgId, appParam.getActBookId());
            result.put(String.valueOf(orgId), loadAppParameterFromCache(one));
        }
        return result;
    }

    private static String resolveAppId(String appIdOrNumber) {
        if (appIdOrNumber == null) {
            return null;
        }
        String byNumber = BizAppServiceHelp.getAppIdByAppNumber(appIdOrNumber);
        return byNumber == null ? appIdOrNumber : byNumber;
    }
}
