package com.zendeno.agent.probe.ai;

import com.zendeno.agent.probe.ai.AiProbe.AiPayload;
import com.zendeno.agent.probe.events.MessagePart;

import java.util.List;

/**
 * The LangChain4j chat or embedding call that the AI name script sees.
 */
public class ChatRequestBuilder extends ModelRequestBuilder {
    private ChatAdapter adapter;

    public void init(ChatAdapter adapter, List<?> messages, AiPayload payload) {
        this.adapter = adapter;
        set(messages, payload);
    }

    @Override
    String text(Object message) {
        return message instanceof MessagePart ? ((MessagePart) message).getText() : adapter.getMessageText(message, Integer.MAX_VALUE);
    }
}
