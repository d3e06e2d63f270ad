package com.zendeno.agent.probe.ai;

import com.zendeno.agent.probe.ai.AiProbe.AiPayload;

import static com.zendeno.agent.util.reflect.ReflectionUtil.call;

/**
 * Reads Spring AI observation contexts, prompts, embedding requests, responses and models by
 * reflection, for chat and embedding calls alike.
 */
public class EmbeddingAdapter {
    public static final EmbeddingAdapter INSTANCE = new EmbeddingAdapter();
    private static final Class<?>[] KEY = { Object.class };

    public Object getRequest(Object observationContext) {
        return call(observationContext, "getRequest");
    }

    public String getChatName(Object prompt) {
        return optionsModel(prompt);
    }

    public String getEmbeddingName(Object request) {
        return optionsModel(request);
    }

    private static String optionsModel(Object request) {
        return (String) call(call(request, "getOptions"), "getModel");
    }

    public void setAttribute(Object observationContext, String key, AiPayload payload) {
        call(observationContext, "put", new Class<?>[] { Object.class, Object.class }, key, payload);
    }

    public Object getAttribute(Object observationContext, String key) {
        return call(observationContext, "get", KEY, key);
    }

    /**
     * The model of a Bedrock embedding API.
     */
    public String getModelName(Object embeddingApi) {
        return (String) call(embeddingApi, "getModelId");
    }

    /**
     * The PostgresML transformer that an embedding runs: the request options' transformer, else
     * the model's default options' one.
     */
    public String getOptionsModelName(Object input, Object defaultOptions) {
        Object name = input instanceof String ? null : call(call(input, "getOptions"), "getTransformer");
        return (String) (name != null ? name : call(defaultOptions, "getTransformer"));
    }

    public Object getChatUsage(Object response) {
        return call(call(response, "getMetadata"), "getUsage");
    }

    public Object getEmbeddingUsage(Object response) {
        return call(call(response, "getMetadata"), "getUsage");
    }

    public int getInputTokens(Object usage) {
        return ChatAdapter.toInt(call(usage, "getPromptTokens"));
    }

    public int getOutputTokens(Object usage) {
        return ChatAdapter.toInt(call(usage, "getCompletionTokens"));
    }

    public String getText(Object message) {
        return (String) call(message, "getText");
    }

    public Object getRole(Object message) {
        return call(message, "getMessageType");
    }

    /**
     * The messages of a prompt or the texts of an embedding request.
     */
    public Object getInputs(Object request) {
        return call(request, "getInstructions");
    }
}
