package kd.mpscmm.msbd.common.context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the master-data module's calculation context: the entity and the mapping from the
 * calculation's property names to the bill's field names. Each get() gives a new context.
 */
public class CommonContext {

    private String entityId;
    private final Map<String, String> properytMapping = new HashMap<>();

    public static CommonContext get() {
        return new CommonContext();
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Map<String, String> getProperytMapping() {
        return properytMapping;
    }
}
