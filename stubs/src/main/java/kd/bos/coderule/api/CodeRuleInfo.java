package kd.bos.coderule.api;

/**
 * Stand-in for the host platform's code rule: the entity it numbers and its number prefix.
 */
public class CodeRuleInfo {

    private final Object id;
    private final String bizObjectId;
    private final String prefix;

    public CodeRuleInfo(Object id, String bizObjectId, String prefix) {
        this.id = id;
        this.bizObjectId = bizObjectId;
        this.prefix = prefix;
    }

    public Object getId() {
        return id;
    }

    public String getBizObjectId() {
        return bizObjectId;
    }

    public String getPrefix() {
        return prefix;
    }
}
