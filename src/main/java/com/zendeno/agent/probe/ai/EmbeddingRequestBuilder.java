package com.zendeno.agent.probe.ai;

import com.zendeno.agent.probe.ai.AiProbe.AiPayload;
import com.zendeno.api.agent.ModelRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The Spring AI chat or embedding call that the AI name script sees.
 */
public class EmbeddingRequestBuilder implements ModelRequest {
    private EmbeddingAdapter adapter;
    private List<?> inputs;
    private AiPayload payload;

    public void init(EmbeddingAdapter adapter, List<?> inputs, AiPayload payload) {
        this.adapter = adapter;
        this.inputs = inputs;
        this.payload = payload;
    }

    @Override
    public String getModelName() {
        return payload.name;
    }

    @Override
    public List<String> getTexts() {
        List<String> texts = new ArrayList<>();
        for (Object input : inputs) {
            texts.add(input == null || input instanceof String ? (String) input : adapter.getText(input));
        }
        return texts;
    }
}
