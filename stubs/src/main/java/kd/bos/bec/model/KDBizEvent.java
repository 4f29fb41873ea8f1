package kd.bos.bec.model;

/**
 * Stand-in for the host platform's business event: its number and id.
 */
public class KDBizEvent {

    private final String eventNumber;
    private final Long eventId;

    public KDBizEvent(String eventNumber, Long eventId) {
        this.eventNumber = eventNumber;
        this.eventId = eventId;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public Long getEventId() {
        return eventId;
    }
}
