/*
 * Keeps a list of open call-tree nodes for each thread and writes one indented line per node when
 * it exits, with its elapsed time. The enter methods append a node under a handle; exit scans back
 * from the newest node for that handle, removes it and uses its list position as the indent depth.
 * Handles come from one global counter, so they are unique across threads, while special methods
 * use their ProbeHandler method id as the handle. Async payload timing is split between fillAsync,
 * which stamps the start, and the static calculateAsyncTime, which can run on whichever thread
 * completes.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeRecorder;
import com.zendeno.agent.probe.payload.ProbePayload;
import com.zendeno.agent.probe.structures.ParsedPath;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The thread manager of this agent: one per thread, holding the open call tree nodes. Each
 * node is written as a line when it exits.
 */
public class ZendeNoThreadManager implements ProbeThreadManager {
    /**
     * Each thread lazily gets its own manager, so the unsynchronized node list is safe to use on
     * the thread that obtained it.
     */
    private static final ThreadLocal<ZendeNoThreadManager> CURRENT = ThreadLocal.withInitial(ZendeNoThreadManager::new);
    /**
     * Pre-incremented from 0, so handles start at 1.
     */
    private static final AtomicLong HANDLES = new AtomicLong();

    private final List<Node> nodes = new ArrayList<>();

    public static ZendeNoThreadManager current() {
        return CURRENT.get();
    }

    @Override
    public long enterInterceptionMethod(String name, int type, boolean enter, boolean resolved) {
        long handle = HANDLES.incrementAndGet();
        nodes.add(new Node(handle, name, type));
        return handle;
    }

    @Override
    public long enterInterceptionMethod(ParsedPath path, int type, boolean enter, boolean resolved) {
        return enterInterceptionMethod("Remote call: " + path, type, enter, resolved);
    }

    /**
     * Enters the node of a method registered with ProbeHandler. The method id is the handle.
     */
    public void enterSpecialMethod(long methodId, int type, boolean enter, boolean resolved) {
        // The same method id entered twice gives two nodes with equal handles, and exit then
        // closes the newer one first.
        nodes.add(new Node(methodId, ProbeHandler.getMethodName(methodId), type));
    }

    @Override
    public boolean exitInterceptionMethod(long handle, Object payload, boolean normalExit) {
        // Searching from the end finds the innermost node with that handle; nodes opened after it
        // stay open, and its index sets the indent, e.g. the node at index 2 gets four spaces.
        for (int i = nodes.size() - 1; i >= 0; i--) {
            Node node = nodes.get(i);
            if (node.handle == handle) {
                nodes.remove(i);
                ProbeRecorder.write("call tree " + "  ".repeat(i) + node.name + " [type " + node.type + "] "
                        + ProbeRecorder.formatTime(System.nanoTime() - node.start)
                        + (payload != null ? " (" + payload + ")" : "") + (normalExit ? "" : " exited abnormally"));
                return true;
            }
        }
        // Nothing open under that handle, e.g. an exit on a different thread than the enter, so
        // nothing is written.
        return false;
    }

    @Override
    public void fillAsync(ProbePayload payload, int flags) {
        // Only the start is stamped here; flags is not used.
        payload.setTime(ProbePayload.START_TIME, System.nanoTime());
    }

    /**
     * Ends the time of a payload that fillAsync started, on whatever thread it completes.
     */
    public static void calculateAsyncTime(ProbePayload payload) {
        long end = System.nanoTime();
        payload.setTime(ProbePayload.END_TIME, end);
        // Relies on fillAsync having stamped START_TIME earlier on the payload.
        payload.setTime(ProbePayload.DURATION, end - payload.getTime(ProbePayload.START_TIME));
    }

    private static final class Node {
        final long handle;
        final String name;
        final int type;
        /**
         * Taken when the node is built, which is when it is entered.
         */
        final long start = System.nanoTime();

        Node(long handle, String name, int type) {
            this.handle = handle;
            this.name = name;
            this.type = type;
        }
    }
}
