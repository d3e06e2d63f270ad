/*
 * Shared as one instance that the AI hooks receive, it reads LangChain4j objects through
 * ReflectionUtil.call with named no-argument methods. Each getter converts the result, falling
 * back to the model's class name, 0 tokens or truncated text. attachCallback wraps streaming
 * handlers in a class generated for the handler interface and keeps the last generated probe for
 * reuse.
 */
package com.zendeno.agent.probe.ai;

import com.zendeno.agent.probe.codegen.RegisteredProbe;
import com.zendeno.agent.probe.codegen.ServletConfiguration;

import java.lang.reflect.Method;
import java.util.List;
import java.util.StringJoiner;

import static com.zendeno.agent.util.reflect.ReflectionUtil.call;

/**
 * Reads LangChain4j models, requests, messages and responses by reflection, for chat and
 * embedding calls alike.
 */
public class ChatAdapter implements ServletConfiguration.Generator {
    public static final ChatAdapter INSTANCE = new ChatAdapter();
    /**
     * Internal slash-separated name of the generated handler class.
     */
    static final String HANDLER_CLASS = "com/zendeno/agent/callee/Lc4jHandler"; //NON-NLS

    /**
     * Interface for which handlerProbe was generated; the same interface from another class loader
     * is a different Class and triggers a new generation.
     */
    private Class<?> handlerType;
    private RegisteredProbe handlerProbe;

    public Object getEmbeddingUsage(Object response) {
        return call(response, "tokenUsage");
    }

    public Object getChatUsage(Object response) {
        return call(response, "tokenUsage");
    }

    public int getInputTokens(Object usage) {
        return toInt(call(usage, "inputTokenCount"));
    }

    public int getOutputTokens(Object usage) {
        return toInt(call(usage, "outputTokenCount"));
    }

    static int toInt(Object value) {
        // Non-numbers, including null, count as 0 tokens; larger numbers are narrowed by intValue.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /**
     * The text of a text segment.
     */
    public String getText(Object segment) {
        return (String) call(segment, "text");
    }

    /**
     * The inputs of an embedding request.
     */
    public List<?> getInputs(Object request) {
        return (List<?>) call(request, "inputs");
    }

    public String getInputText(Object input, int maxTextLength) {
        return truncate((String) call(input, "text"), maxTextLength);
    }

    public List<?> getMessages(Object request) {
        return (List<?>) call(request, "messages");
    }

    /**
     * The request's model name, else the model's.
     */
    public String getEmbeddingName(Object model, Object request) {
        Object name = call(request, "modelName");
        // Falls back to the model's modelName and then to the model's simple class name, e.g. both
        // names null on a model of class Foo gives "Foo".
        return name != null ? (String) name : modelName(model, call(model, "modelName"));
    }

    public boolean isIgnored(Object model) {
        return model == null;
    }

    /**
     * The request's model name, else the model's default one.
     */
    public String getChatName(Object request, Object model) {
        Object name = call(request, "modelName");
        // Unlike embeddings, the model's name here comes from its defaultRequestParameters.
        return name != null ? (String) name : modelName(model, call(call(model, "defaultRequestParameters"), "modelName"));
    }

    public String getRequestChatName(Object request, Object model) {
        return getChatName(request, model);
    }

    private static String modelName(Object model, Object name) {
        // Needs a non-null model when name is null, because getClass is called on it.
        return name != null ? (String) name : model.getClass().getSimpleName();
    }

    /**
     * The message's text; for a user message, the texts of its text contents joined with a line
     * break; "" where the message has no text, as an AI message of tool execution requests only.
     */
    public String getMessageText(Object message, int maxTextLength) {
        Object text = call(message, "text");
        if (text == null) {
            StringJoiner texts = new StringJoiner("\n");
            Object contents = call(message, "contents");
            // A contents value that is not a List counts as empty, so the result is "" rather than
            // null; e.g. contents "a", "b" and one with no text give "a\nb".
            for (Object content : contents instanceof List ? (List<?>) contents : List.of()) {
                Object contentText = call(content, "text");
                if (contentText != null) {
                    texts.add((String) contentText);
                }
            }
            text = texts.toString();
        }
        // Truncation happens after joining, so the limit covers the whole joined text.
        return truncate((String) text, maxTextLength);
    }

    public Object getRole(Object message) {
        return call(message, "type");
    }

    /**
     * The chat response of a streaming event that completes the response, else null.
     */
    public Object getCompleteResponse(Object event) {
        return call(event, "chatResponse");
    }

    /**
     * Wraps a streaming response handler in the generated Lc4jHandler, whose completion
     * completes the call.
     */
    public synchronized Object attachCallback(Object handler, ChatCall call) {
        // Synchronized because handlerType and handlerProbe change together; a reflection or
        // linkage failure returns the handler unwrapped.
        try {
            Class<?> type = Class.forName("dev.langchain4j.model.chat.response.StreamingChatResponseHandler", false, //NON-NLS
                    handler.getClass().getClassLoader());
            if (type != handlerType) {
                // Regenerated only when the interface class differs from the last one, so handlers
                // alternating between class loaders regenerate each time.
                handlerProbe = ServletConfiguration.register(type, HANDLER_CLASS, false, ServletConfiguration.AccessFlag.NONE,
                        ServletConfiguration.AccessFlag.NONE, ServletConfiguration.AccessFlag.FINAL, true, this);
                handlerType = type;
            }
            return handlerProbe.create(handler, call, null, 0);
        } catch (ReflectiveOperationException | LinkageError e) {
            return handler;
        }
    }

    @Override
    public boolean shouldGenerate(Method method) {
        // Every method of the handler interface gets generated code.
        return true;
    }

    static String truncate(String text, int maxTextLength) {
        // Keeps the first maxTextLength chars and passes null through, e.g. a 10-char text with
        // limit 4 keeps 4.
        return text != null && text.length() > maxTextLength ? text.substring(0, maxTextLength) : text;
    }
}
