package kd.bos.bec.model;

import java.util.List;

/**
 * Stand-in for the host platform's entity event: an operation done on some bills of one entity.
 */
public class EntityEvent extends KDBizEvent {

    private final String entityNumber;
    private final String operation;
    private final List<String> businesskeys;

    public EntityEvent(String eventNumber, Long eventId, String entityNumber, String operation,
            List<String> businesskeys) {
        super(eventNumber, eventId);
        this.entityNumber = entityNumber;
        this.operation = operation;
        this.businesskeys = businesskeys;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getOperation() {
        return operation;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }
}
