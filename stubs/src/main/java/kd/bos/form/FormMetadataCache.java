package kd.bos.form;

import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Stand-in for the host platform's form metadata cache: a form's app is its entity's app.
 */
public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(MetadataServiceHelper.getDataEntityType(formId).getAppId());
    }
}
