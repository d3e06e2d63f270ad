/*
 * Both getName overloads default to null, so a script overrides only the kind of request it wants
 * to name. Each call also receives the current ProfilerSession.
 */
package com.zendeno.agent.scripts;

import com.zendeno.agent.ProfilerSession;
import com.zendeno.api.agent.HttpRequest;
import com.zendeno.api.agent.ModelRequest;

/**
 * A user script, named in the agent options, that names a request. A null name keeps the default
 * name of an HTTP request and suppresses the recording of a model call.
 */
public interface RequestResolverScript {
    default String getName(ProfilerSession session, HttpRequest request) {
        return null;
    }

    default String getName(ProfilerSession session, ModelRequest request) {
        return null;
    }
}
