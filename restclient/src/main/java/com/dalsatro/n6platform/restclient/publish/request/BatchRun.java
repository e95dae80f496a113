/*
 * Sends the POST that deletes entries of one entity in a namespace, where each entry is named by
 * an id and its key values. Callers add DeleteKey objects to the builder, and build() rejects an
 * empty set. The constructor copies every key and rewrites Date and Instant values in the chosen
 * DateTimeFormat. invoke() puts each key into a JSON object that starts with "id", joins them into
 * one JSON array and sends it in a multipart form. If the DataFormat is JSON_GZIP, the array is
 * gzipped first.
 */
package com.dalsatro.n6platform.restclient.publish.request;

public class BatchRun {

    private final String namespace;
    private final String batchId;
    private final String batchRunId;
    private final String asOf;
    private final int dictionaryVersion;
    /**
     * The optional settings use boxed types or references that stay null until their setter runs,
     * so a caller can tell "not set" apart from false or zero.
     */
    private Integer version;
    private String runDate;
    private PublishMode publishMode;
    private Boolean updateLastValueSnapshot;
    private Boolean publishToMessageBus;
    private Boolean clearBatchRunsWithSameAsOf;
    private Boolean waitForMergeDone;
    private String incrementFrom;
    private String retentionDate;

    /**
     * Stores the five required values as given, with no null or blank check; dictionaryVersion is
     * a primitive, so it always holds a number.
     */
    public BatchRun(String namespace, String batchId, String batchRunId, String asOf, int dictionaryVersion) {
        this.namespace = namespace;
        this.batchId = batchId;
        this.batchRunId = batchRunId;
        this.asOf = asOf;
        this.dictionaryVersion = dictionaryVersion;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getBatchId() {
        return batchId;
    }

    public String getBatchRunId() {
        return batchRunId;
    }

    public String getAsOf() {
        return asOf;
    }
    public int getDictionaryVersion() {
        return dictionaryVersion;
    }

    public Integer getVersion() {
        return version;
    }

    /**
     * Each setter returns this, so calls chain, as in new
     * BatchRun(...).setVersion(2).setPublishMode(mode).
     */
    public BatchRun setVersion(Integer version) {
        this.version = version;
        return this;
    }

    public String getRunDate() {
        return runDate;
    }

    public BatchRun setRunDate(String runDate) {
        this.runDate = runDate;
        return this;
    }

    public PublishMode getPublishMode() {
        return publishMode;
    }

    public BatchRun setPublishMode(PublishMode publishMode) {
        this.publishMode = publishMode;
        return this;
    }

    public Boolean getUpdateLastValueSnapshot() {
        return updateLastValueSnapshot;
    }

    public BatchRun setUpdateLastValueSnapshot(Boolean updateLastValueSnapshot) {
        this.updateLastValueSnapshot = updateLastValueSnapshot;
        return this;
    }

    public Boolean getPublishToMessageBus() {
        return publishToMessageBus;
    }

    public String getRetentionDate() {
        return retentionDate;
    }

    public BatchRun setPublishToMessageBus(Boolean publishToMessageBus) {
        this.publishToMessageBus = publishToMessageBus;
        return this;
    }

    /**
     * The setter and getter share one name: this overload with an argument stores the value and
     * returns this, and the no-argument overload below reads it.
     */
    public BatchRun clearBatchRunsWithSameAsOf(Boolean clearBatchRunsWithSameAsOf) {
        this.clearBatchRunsWithSameAsOf = clearBatchRunsWithSameAsOf;
        return this;
    }

    public Boolean clearBatchRunsWithSameAsOf() {
        return clearBatchRunsWithSameAsOf;
    }

    /**
     * Same naming as clearBatchRunsWithSameAsOf: the overload with an argument sets the value, the
     * one without an argument reads it.
     */
    public BatchRun waitForMergeDone(Boolean waitForMergeDone) {
        this.waitForMergeDone = waitForMergeDone;
        return this;
    }

    public Boolean waitForMergeDone() {
        return waitForMergeDone;
    }

    /**
     * The argument is named batchRunId but is stored in incrementFrom, not in the final batchRunId
     * field; incrementFrom() reads it back.
     */
    public BatchRun incrementFrom(String batchRunId) {
        this.incrementFrom = batchRunId;
        return this;
    }
    /**
     * Sets the value that getRetentionDate() returns.
     */
    public BatchRun retentionDate(String retentionDate) {
        this.retentionDate = retentionDate;
        return this;
    }
    public String incrementFrom() {
        return incrementFrom;
    }
}
