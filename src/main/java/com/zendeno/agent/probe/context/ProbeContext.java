package com.zendeno.agent.probe.context;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.ProbeTracking;
import com.zendeno.agent.probe.ResultCodeCache;
import com.zendeno.agent.probe.events.ProbeRecord;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.ProbePayload;
import com.zendeno.agent.probe.servlet.RequestTiming;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.structures.TelemetryAggregation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * Everything one probe records goes through its context: records, payloads and events go to the
 * recorder, and records are counted by result code for the probe's telemetry.
 */
public class ProbeContext {
    private static final int RESULT_CODES = 16;

    private final ProbeTracking probe;
    private final ProbeMetaData metaData;
    private final ResultCodeCache resultCodeCache = new ResultCodeCache();
    private final AtomicLong ids = new AtomicLong();
    private final LongAdder[] counts = new LongAdder[RESULT_CODES];
    private final LongAdder[] durations = new LongAdder[RESULT_CODES];

    public ProbeContext(ProbeTracking probe) {
        this.probe = probe;
        this.metaData = probe.getMetaData();
        for (int i = 0; i < RESULT_CODES; i++) {
            counts[i] = new LongAdder();
            durations[i] = new LongAdder();
        }
    }

    public boolean isRecording() {
        return probe.isRecording();
    }

    public ResultCodeCache getResultCodeCache() {
        return resultCodeCache;
    }

    public long nextId() {
        return ids.incrementAndGet();
    }

    /**
     * A timing ends with calculateTime; the thread manager keeps no timing of its own here.
     */
    public void exitTiming(ProbeThreadManager threadManager, RequestTiming timing) {
    }

    public ProbeRecord createRecord(ProbeThreadManager threadManager, RequestTiming timing, int resultCode, Object payload) {
        return new ProbeRecord(resultCode, timing.getDescription(), timing.getDuration(), timing.getId());
    }

    public void addRecord(ProbeThreadManager threadManager, ProbeRecord record) {
        int code = record.getType();
        if (code >= 0 && code < RESULT_CODES) {
            counts[code].increment();
            durations[code].add(record.getTime());
        }
        write("record", "#" + record.getId() + " " + metaData.getTypeName(code) + ": " + record.getTitle() + " "
                + ProbeRecorder.formatTime(record.getTime()));
    }

    public void completePayload(ProbePayload payload) {
        if (!metaData.isPayload()) {
            return;
        }
        StringBuilder line = new StringBuilder(payload.getDescriptor());
        if (payload.getDescription() != null) {
            line.append(" as \"").append(payload.getDescription()).append('"');
        }
        line.append(' ').append(ProbeRecorder.formatTime(payload.getTime(ProbePayload.DURATION)));
        List<String> metrics = metaData.getPayloadMetrics();
        for (Map.Entry<Integer, Integer> value : payload.getAdditional().entrySet()) {
            int index = value.getKey() - ProbePayload.FIRST_ADDITIONAL_SLOT;
            line.append(", ").append(index >= 0 && index < metrics.size() ? metrics.get(index) : "#" + value.getKey())
                    .append('=').append(value.getValue());
        }
        write("payload", line.toString());
    }

    public ProbeRecord createEvent(ProbeThreadManager threadManager, BasePayloadInfo payload, int type, Object data) {
        return new ProbeRecord(type, payload.getDescriptor(), 0, nextId());
    }

    public void recordEvent(ProbeThreadManager threadManager, ProbeRecord event) {
        if (!metaData.isEvents()) {
            return;
        }
        StringBuilder line = new StringBuilder(metaData.getTypeName(event.getType())).append(": ").append(event.getTitle());
        List<String> names = metaData.getAdditionalData();
        Object[] values = event.getValues();
        for (int i = 0; i < values.length; i++) {
            line.append(", ").append(i < names.size() ? names.get(i) : "#" + i).append('=').append(values[i]);
        }
        write("event", line.toString());
    }

    /**
     * Writes one telemetry line of the probe. Each sample covers the time since the one before.
     */
    public void sampleTelemetry() {
        if (!metaData.isTelemetry()) {
            return;
        }
        long[] custom = new long[metaData.getGroups().stream().mapToInt(g -> g.telemetries.size()).sum()];
        probe.fillTelemetryData(this, custom);
        long[] sampledCounts = new long[RESULT_CODES];
        long[] sampledDurations = new long[RESULT_CODES];
        for (int i = 0; i < RESULT_CODES; i++) {
            sampledCounts[i] = counts[i].sumThenReset();
            sampledDurations[i] = durations[i].sumThenReset();
        }
        StringBuilder line = new StringBuilder();
        int customIndex = 0;
        for (ProbeMetaData.TelemetryGroup group : metaData.getGroups()) {
            line.append(line.length() == 0 ? "" : "; ").append(group.name).append(':');
            for (ProbeMetaData.Telemetry telemetry : group.telemetries) {
                String value;
                if (telemetry.resultCodes != null) {
                    long count = 0;
                    long duration = 0;
                    for (int code : telemetry.resultCodes) {
                        count += sampledCounts[code];
                        duration += sampledDurations[code];
                    }
                    value = !telemetry.averageDuration ? String.valueOf(count) : count == 0 ? "-" : ProbeRecorder.formatTime(duration / count);
                } else {
                    long customValue = custom[customIndex++];
                    value = customValue == Long.MIN_VALUE ? "-"
                            : telemetry.aggregation == TelemetryAggregation.TIME ? ProbeRecorder.formatTime(customValue) : String.valueOf(customValue);
                }
                line.append(' ').append(telemetry.name).append('=').append(value);
            }
        }
        write("telemetry", line.toString());
    }

    private void write(String kind, String text) {
        ProbeRecorder recorder = probe.getRecorder();
        if (recorder != null) {
            recorder.record(kind + " [" + metaData.getName() + "] " + text);
        }
    }
}
