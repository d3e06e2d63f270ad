package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.context.ProbeContext;

import java.util.Map;
import java.util.TreeMap;

/**
 * A payload: a named operation with its times and additional metric values.
 */
public abstract class ProbePayload implements BasePayloadInfo {
    public static final int START_TIME = 0;
    public static final int END_TIME = 1;
    public static final int DURATION = 4;
    /**
     * Additional values are written from this slot on, in the order that the meta data declares
     * the additional payload metrics.
     */
    public static final int FIRST_ADDITIONAL_SLOT = 10;

    private final String descriptor;
    private String description;
    private final long[] times = new long[DURATION + 1];
    private final Map<Integer, Integer> additional = new TreeMap<>();

    protected ProbePayload(String descriptor) {
        this.descriptor = descriptor;
    }

    public abstract int getType();

    @Override
    public String getDescriptor() {
        return descriptor;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(ProbeContext context, String description) {
        this.description = description;
    }

    public void setAdditional(int slot, int value, int count) {
        additional.put(slot, value * count);
    }

    public Map<Integer, Integer> getAdditional() {
        return additional;
    }

    public long getTime(int slot) {
        return times[slot];
    }

    public void setTime(int slot, long time) {
        times[slot] = time;
    }
}
