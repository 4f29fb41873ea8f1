package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the host platform's code rules. A rule is a stored "bos_coderule" record with
 * "bizobject" (the entity it numbers), "prefix" and "serial" (the last number given); each number
 * is the prefix and the next serial in six digits. It keeps one rule for all orgs.
 */
public class CodeRuleServiceHelper {

    public List<CodeRuleInfo> getAllCodeRuleByEntity(String entity) {
        List<CodeRuleInfo> rules = new ArrayList<>();
        for (DynamicObject rule : rules(entity)) {
            rules.add(new CodeRuleInfo());
        }
        return rules;
    }

    public static synchronized String getNumber(String entity, DynamicObject dataEntity, String orgId) {
        DynamicObject[] rules = rules(entity);
        if (rules.length == 0) {
            return null;
        }
        DynamicObject rule = rules[0];
        long serial = rule.getLong("serial") + 1;
        rule.set("serial", serial);
        DataStore.save(rule);
        String prefix = rule.getString("prefix");
        return (prefix == null ? "" : prefix) + String.format("%06d", serial);
    }

    private static DynamicObject[] rules(String entity) {
        return BusinessDataServiceHelper.load("bos_coderule", null,
                new QFilter[]{new QFilter("bizobject", "=", entity)});
    }
}
