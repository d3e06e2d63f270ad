/*
 * Measures one request from start to calculateTime. Through record, it also ends a request on the
 * completing thread when the request finishes outside its starting call. AsyncFactory extends this
 * class, and AsyncHandler's async request holds one.
 */
package com.zendeno.agent.probe.servlet;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.events.ProbeRecord;

/**
 * The time and name of one request.
 */
public class RequestTiming {
    private String description;
    private long id;
    private long start;
    private long duration;

    public RequestTiming(String description) {
        this.description = description;
    }

    public void start(long id) {
        this.id = id;
        // Nanosecond clock; calculateTime takes the difference from this value as the duration.
        this.start = System.nanoTime();
    }

    public void setDescription(ProbeContext context, String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void calculateTime(ProbeContext context) {
        duration = System.nanoTime() - start;
    }

    public long getDuration() {
        return duration;
    }

    public long getId() {
        return id;
    }

    /**
     * Records a request that completes outside the call that started it, with the result rules of
     * a synchronous request: a throwable (its cause, if any) gives an Exception, status 404 Not
     * Found, any other status of 400 or more an Error.
     */
    void record(ProbeContext context, String requestString, int status, Throwable t) {
        calculateTime(context);
        ProbeThreadManager threadManager = ZendeNoThreadManager.current();
        // Uses the thread manager of the thread that completes the request, not that of the thread
        // that started it.
        context.exitTiming(threadManager, this);
        String title = requestString != null ? requestString : description;
        int resultCode = 0;
        if (t != null) {
            // A throwable wins over any status. For example, status 503 without a throwable gives
            // the title GET /x (Status 503) and result code 1, while 404 keeps the title and gives
            // code 3.
            title += " (Throwable: " + (t.getCause() != null ? t.getCause() : t) + ")"; //NON-NLS
            resultCode = 2;
        } else if (status == 404) {
            resultCode = 3;
        } else if (status >= 400) {
            title += " (Status " + status + ")"; //NON-NLS
            resultCode = 1;
        }
        ProbeRecord record = context.createRecord(threadManager, this, resultCode, null);
        record.setTitle(context, title);
        context.addRecord(threadManager, record);
    }
}
