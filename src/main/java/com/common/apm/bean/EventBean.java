/*
 * Mutable APM event whose upload fields live in one map, which can be turned into JSON on demand.
 * The base class has no event id or crash file.
 */
package com.common.apm.bean;

import android.util.ArrayMap;

import event.EventType;

import org.json.JSONObject;

/**
 * An APM event: its name, its type, and the fields that are uploaded with it.
 */
public class EventBean {
    public String eventName;
    public EventType eventType;
    /**
     * The reference is final but the map's contents are mutable, and it holds raw, untyped keys
     * and values.
     */
    public final ArrayMap uploadFields = new ArrayMap();

    public String getEventId() {
        // null here.
        return null;
    }

    public String getCrashFilePath() {
        return null;
    }

    public ArrayMap getUploadFields() {
        return uploadFields;
    }

    public JSONObject fieldsToJson() {
        // A new JSONObject is built from the map's current contents on each call, so later changes
        // to the map are not reflected in it.
        return new JSONObject(uploadFields);
    }
}
