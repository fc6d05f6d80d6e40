/*
 * Pairs the two names of an APM event type in final public fields that the constructor sets once
 * and nothing changes afterwards.
 */
package event;

/**
 * The type of an APM event: the name its log files carry and the business type it is uploaded with.
 */
public class EventType {
    public final String typeName;
    public final String businessType;

    public EventType(String typeName, String businessType) {
        this.typeName = typeName;
        this.businessType = businessType;
    }
}
