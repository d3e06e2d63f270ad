package com.zendeno.agent.probe.ai;

import com.zendeno.agent.probe.ai.AiProbe.AiPayload;
import com.zendeno.agent.probe.events.MessagePart;
import com.zendeno.agent.probe.support.ErrorReporter;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * A streaming chat call, recorded once when its complete response arrives: through the
 * generated Lc4jHandler, or as an item of a reactive chat's publisher.
 */
public class ChatCall implements Consumer<Object> {
    private final AiProbe probe;
    private final ChatAdapter adapter;
    private final AiPayload payload;
    private final List<MessagePart> messages;
    private final AtomicBoolean completed = new AtomicBoolean();

    public ChatCall(AiProbe probe, ChatAdapter adapter, AiPayload payload, List<MessagePart> messages) {
        this.probe = probe;
        this.adapter = adapter;
        this.payload = payload;
        this.messages = messages;
    }

    /**
     * Records the call with its response. Calls made meanwhile on this thread start from a clean
     * state.
     */
    public void complete(Object response) {
        if (response == null || !completed.compareAndSet(false, true)) {
            return;
        }
        AiProbe.RecordingState state = probe.takeState();
        try {
            probe.recordResult(adapter, payload, messages, response);
        } catch (Throwable t) {
            ErrorReporter.report(t);
        } finally {
            probe.restoreState(state);
        }
    }

    @Override
    public void accept(Object event) {
        complete(adapter.getCompleteResponse(event));
    }
}
