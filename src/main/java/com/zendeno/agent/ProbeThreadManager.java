package com.zendeno.agent;

import com.zendeno.agent.probe.payload.ProbePayload;
import com.zendeno.agent.probe.structures.ParsedPath;

/**
 * The call tree and payload timing of one thread.
 */
public interface ProbeThreadManager {
    /**
     * Enters a call tree node and returns the handle that exits it.
     */
    long enterInterceptionMethod(String name, int type, boolean enter, boolean resolved);

    /**
     * Enters a remote call node for a parsed tracking path.
     */
    long enterInterceptionMethod(ParsedPath path, int type, boolean enter, boolean resolved);

    /**
     * Exits the node with the given handle. Returns false if no such node is open.
     */
    boolean exitInterceptionMethod(long handle, Object payload, boolean normalExit);

    /**
     * Starts the time of a payload that may complete on another thread.
     */
    void fillAsync(ProbePayload payload, int flags);
}
