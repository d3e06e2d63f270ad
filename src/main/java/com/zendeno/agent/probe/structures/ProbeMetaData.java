/*
 * Describes a probe through a fluent builder. create names it, and the setters and adders return
 * the same instance for chaining. Telemetry lines go into whichever group was started last. Groups
 * and their lines keep the order they were added in, and the getters hand out the live lists.
 * Result type names map integer result codes to labels, and unknown codes show as numbers.
 */
package com.zendeno.agent.probe.structures;

import java.util.ArrayList;
import java.util.List;

/**
 * What a probe records: its name, result type names, additional values and telemetry groups.
 */
public class ProbeMetaData {
    private final String name;
    private boolean payload;
    private boolean events;
    private boolean telemetry;
    private boolean deferredOperations;
    private boolean async;
    /**
     * Starts empty, so until customTypeNames is called, getTypeName returns plain numbers.
     */
    private String[] customTypeNames = new String[0];
    private final List<String> payloadMetrics = new ArrayList<>();
    private final List<String> additionalData = new ArrayList<>();
    private final List<TelemetryGroup> groups = new ArrayList<>();

    private ProbeMetaData(String name) {
        this.name = name;
    }

    public static ProbeMetaData create(String name) {
        return new ProbeMetaData(name);
    }

    public ProbeMetaData payload(boolean payload) {
        this.payload = payload;
        return this;
    }

    public ProbeMetaData events(boolean events) {
        this.events = events;
        return this;
    }

    public ProbeMetaData telemetry(boolean telemetry) {
        this.telemetry = telemetry;
        return this;
    }

    public ProbeMetaData deferredOperations(boolean deferredOperations) {
        this.deferredOperations = deferredOperations;
        return this;
    }

    public ProbeMetaData async(boolean async) {
        this.async = async;
        return this;
    }

    public ProbeMetaData customTypeNames(String... names) {
        customTypeNames = names;
        return this;
    }

    public ProbeMetaData startTelemetryGroup(String groupName) {
        return startTelemetryGroup(groupName, false, false);
    }

    public ProbeMetaData startTelemetryGroup(String groupName, boolean stacked, boolean percentage) {
        // New lines attach to this group until the next one starts.
        groups.add(new TelemetryGroup(groupName));
        return this;
    }

    /**
     * Counts the records whose result code is in the given array.
     */
    public ProbeMetaData addCountTelemetry(String telemetryName, int[] resultCodes, String id, boolean visible) {
        return add(new Telemetry(telemetryName, resultCodes, false, null));
    }

    /**
     * Same shape as a count line, but flagged to show the average duration instead.
     */
    public ProbeMetaData addAverageDurationTelemetry(String telemetryName, int[] resultCodes, String id, boolean visible) {
        return add(new Telemetry(telemetryName, resultCodes, true, null));
    }

    /**
     * Has no result codes: the value comes from the aggregation instead of being counted from
     * records.
     */
    public ProbeMetaData addCustomTelemetry(String telemetryName, TelemetryAggregation aggregation, int type, String id, boolean visible) {
        return add(new Telemetry(telemetryName, null, false, aggregation));
    }

    public ProbeMetaData addAdditionalPayloadMetric(String metricName, PayloadMetricType type, String unit) {
        payloadMetrics.add(metricName);
        return this;
    }

    public ProbeMetaData addAdditionalData(String dataName, AdditionalDataType type) {
        additionalData.add(dataName);
        return this;
    }

    private ProbeMetaData add(Telemetry telemetry) {
        // A telemetry line needs a started group; with no group, get(-1) throws
        // IndexOutOfBoundsException.
        groups.get(groups.size() - 1).telemetries.add(telemetry);
        return this;
    }

    public String getName() {
        return name;
    }

    public boolean isPayload() {
        return payload;
    }

    public boolean isEvents() {
        return events;
    }

    public boolean isTelemetry() {
        return telemetry;
    }

    public String getTypeName(int type) {
        // With the names Normal and Error, type 1 gives Error, while type 5 or -1 gives 5 or -1 as
        // text.
        return type >= 0 && type < customTypeNames.length ? customTypeNames[type] : String.valueOf(type);
    }

    public List<String> getPayloadMetrics() {
        return payloadMetrics;
    }

    public List<String> getAdditionalData() {
        return additionalData;
    }

    public List<TelemetryGroup> getGroups() {
        return groups;
    }

    public static class TelemetryGroup {
        public final String name;
        public final List<Telemetry> telemetries = new ArrayList<>();

        TelemetryGroup(String name) {
            this.name = name;
        }
    }

    /**
     * A telemetry line: counts or the average duration of records by result code, or, without
     * result codes, a custom value that the probe fills.
     */
    public static class Telemetry {
        public final String name;
        /**
         * Null for a custom line, which carries an aggregation instead.
         */
        public final int[] resultCodes;
        public final boolean averageDuration;
        public final TelemetryAggregation aggregation;

        Telemetry(String name, int[] resultCodes, boolean averageDuration, TelemetryAggregation aggregation) {
            this.name = name;
            this.resultCodes = resultCodes;
            this.averageDuration = averageDuration;
            this.aggregation = aggregation;
        }
    }
}
