/*
 * Answers two questions about business apps: whether an app number resolves to an app id, and
 * which org function the app owning a form carries.
 */
package kd.scmc.conm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 业务应用帮助类
 */
public class BizAppHelper {

    /**
     * 应用是否已部署
     *
     * @param appNumber 应用编码
     */
    public static boolean isDeployApp(String appNumber) {
        // An app counts as deployed exactly when the id lookup by its number returns non-null.
        return BizAppServiceHelp.getAppIdByAppNumber(appNumber) != null;
    }

    /**
     * 单据所属应用的组织职能（组织视图类型），如"15"
     *
     * @param formId 单据标识
     */
    public static String getBizAppOrgFuncByFormId(String formId) {
        // Returns null when the form has no config or the config carries no app id.
        FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
        if (formConfig == null || formConfig.getAppId() == null) {
            return null;
        }
        // Matches the app record's number field against the form config's app id, and returns
        // orgfunc, or null when no record matches.
        DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp",
                new QFilter[]{new QFilter("number", "=", formConfig.getAppId())});
        return app == null ? null : app.getString("orgfunc");
    }
}
