package com.zendeno.agent.probe.ai;

import com.zendeno.agent.probe.ai.AiProbe.AiPayload;
import com.zendeno.agent.probe.events.MessagePart;
import com.zendeno.agent.probe.support.ErrorReporter;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * The future returned in place of an async model call's future: it records the call when the
 * original completes, then completes the same way. Cancelling it cancels the original.
 */
public class ChatFuture extends CompletableFuture<Object> {
    private final CompletableFuture<Object> future;

    public ChatFuture(AiProbe probe, CompletableFuture<Object> future, ChatAdapter adapter, AiPayload payload, List<MessagePart> messages) {
        this.future = future;
        future.whenComplete((result, failure) -> {
            if (failure == null) {
                AiProbe.RecordingState state = probe.takeState();
                try {
                    probe.recordResult(adapter, payload, messages, result);
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    probe.restoreState(state);
                }
                complete(result);
            } else {
                completeExceptionally(failure);
            }
        });
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        future.cancel(mayInterruptIfRunning);
        return super.cancel(mayInterruptIfRunning);
    }
}
