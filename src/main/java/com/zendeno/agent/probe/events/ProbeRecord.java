package com.zendeno.agent.probe.events;

import com.zendeno.agent.probe.context.ProbeContext;

import java.util.Arrays;

/**
 * A record of a request or an event of a payload: its title, result type, time and values.
 */
public class ProbeRecord {
    private final int type;
    private final long time;
    private final long id;
    private String title;
    private Object[] values = new Object[0];

    public ProbeRecord(int type, String title, long time, long id) {
        this.type = type;
        this.title = title;
        this.time = time;
        this.id = id;
    }

    public void setTitle(ProbeContext context, String title) {
        this.title = title;
    }

    public void setDescription(ProbeContext context, String description) {
        this.title = description;
    }

    public void setValue(int index, Object value) {
        if (index >= values.length) {
            values = Arrays.copyOf(values, index + 1);
        }
        values[index] = value;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public long getTime() {
        return time;
    }

    public long getId() {
        return id;
    }

    public Object[] getValues() {
        return values;
    }
}
