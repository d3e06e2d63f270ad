package com.zendeno.agent.probe.ai;

import com.zendeno.agent.probe.ai.AiProbe.AiPayload;

import java.util.List;

/**
 * The Spring AI chat or embedding call that the AI name script sees.
 */
public class EmbeddingRequestBuilder extends ModelRequestBuilder {
    private EmbeddingAdapter adapter;

    public void init(EmbeddingAdapter adapter, List<?> inputs, AiPayload payload) {
        this.adapter = adapter;
        set(inputs, payload);
    }

    @Override
    String text(Object input) {
        return input == null || input instanceof String ? (String) input : adapter.getText(input);
    }
}
