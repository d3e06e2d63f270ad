/*
 * Tracks one callback-style request across two possible endings, and the handler thread and the
 * completing thread share one lock. callbackCompleted captures the status and throwable the first
 * time it runs. isAsyncStarted is called once the handler returns and decides who records. It
 * returns false when the callback has already completed, and the probe then reads getStatus and
 * getThrowable at exit. It returns true otherwise, and finish later records from the completion
 * path. The recorded flag lets finish record at most once, and release sets it so nothing records
 * after the probe has taken over.
 */
package com.zendeno.agent.probe.servlet;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext;

/**
 * The timing of one request handled through a callback, as a Jetty handler's. When the callback
 * completes inside the handler call, the probe records the request at its exit with the status and
 * throwable kept here. When it completes later, this records the request itself.
 */
public class AsyncFactory extends RequestTiming implements RequestParameters {
    private final ProbeContext context;
    private final CallArguments source;
    /**
     * Nulled by release, which also stops requestCompleted from reading a status or clearing the
     * request's parameters.
     */
    private Object request;
    private Object response;
    private String requestString;
    private boolean completed;
    private boolean async;
    private boolean recorded;
    private int status;
    private Throwable throwable;

    public AsyncFactory(ProbeContext context, CallArguments source, Object request, Object response) {
        // The description stays null, so record names the request from requestString and uses the
        // description only when requestString is null.
        super(null);
        this.context = context;
        this.source = source;
        this.request = request;
        this.response = response;
    }

    public void setRequestString(String requestString) {
        this.requestString = requestString;
    }

    /**
     * A servlet async context inside this request changes nothing: the callback still completes it.
     */
    public void forward(AsyncHandler handler, Object asyncContext) {
    }

    /**
     * Called when the handler returns: true when the callback has not completed yet, and from then
     * on the request is recorded when it completes.
     */
    public synchronized boolean isAsyncStarted() throws ReflectiveOperationException {
        if (completed) {
            return false;
        }
        // async is set before the listener is added. If a completion runs inside
        // addCompletionListener on this thread, the reentrant lock lets it in and it already
        // records.
        async = true;
        source.setAsyncState(request, this);
        source.addCompletionListener(request, this::requestCompleted);
        return true;
    }

    public synchronized int getStatus() throws ReflectiveOperationException {
        // Once completed, this returns the status captured at completion, so later changes on the
        // response do not alter the record.
        return completed ? status : source.getStatus(response);
    }

    public synchronized Throwable getThrowable() {
        return throwable;
    }

    /**
     * The probe has recorded the request, or will not: this records nothing more.
     */
    public synchronized void release() {
        recorded = true;
        request = null;
        response = null;
    }

    public void abort() {
        release();
    }

    /**
     * The handler threw: the probe records the throwable, and a later completion is ignored.
     */
    public synchronized void markFailed() {
        completed = true;
    }

    /**
     * Only the first completion counts, and markFailed blocks it as well; the status is read from
     * the response at this moment.
     */
    public synchronized void callbackCompleted(Throwable t) throws ReflectiveOperationException {
        if (completed) {
            return;
        }
        completed = true;
        throwable = t;
        status = source.getStatus(response);
        if (async) {
            finish();
        }
    }

    /**
     * A timeout or restart of the callback changes nothing: its completion is recorded.
     */
    public void handleCallback() {
    }

    @Override
    public void complete() {
        requestCompleted(null);
    }

    @Override
    public synchronized void recordThrowable(Throwable t) {
        throwable = t;
    }

    /**
     * The whole request has completed, also when the callback was completed some other way.
     */
    private synchronized void requestCompleted(Throwable failure) {
        try {
            // Captures the status only when the callback has not done so already and release has
            // not dropped the response.
            if (!completed && response != null) {
                completed = true;
                throwable = failure;
                status = source.getStatus(response);
            }
            if (request != null) {
                source.clearRequestParameters(request);
            }
        } catch (Throwable t) {
            // Failures here are reported, not thrown, so finish below still records the request.
            ProbeHandler.handleThrowable(t);
        }
        if (async) {
            finish();
        }
    }

    private void finish() {
        // Can be reached from both callbackCompleted and requestCompleted; the flag lets only the
        // first one record.
        if (!recorded) {
            recorded = true;
            record(context, requestString, status, throwable);
        }
    }
}
