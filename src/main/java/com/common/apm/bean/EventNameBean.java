/*
 * Event bean whose only setup is the event name passed to the constructor.
 */
package com.common.apm.bean;

public final class EventNameBean extends EventBean {


    public EventNameBean(String eventName) {
        this.eventName = eventName;
    }

}
