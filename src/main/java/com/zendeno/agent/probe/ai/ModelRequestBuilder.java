package com.zendeno.agent.probe.ai;

import com.zendeno.agent.probe.ai.AiProbe.AiPayload;
import com.zendeno.api.agent.ModelRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The model call that the AI name script sees: one per thread, set before each script call and
 * emptied after it.
 */
abstract class ModelRequestBuilder implements ModelRequest {
    private List<?> messages;
    private AiPayload payload;

    void set(List<?> messages, AiPayload payload) {
        this.messages = messages;
        this.payload = payload;
    }

    abstract String text(Object message);

    @Override
    public String getModelName() {
        return payload.name;
    }

    @Override
    public List<String> getTexts() {
        List<String> texts = new ArrayList<>();
        for (Object message : messages) {
            texts.add(text(message));
        }
        return texts;
    }
}
