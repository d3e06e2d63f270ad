package com.zendeno.agent.probe.ai;

import com.zendeno.agent.probe.ai.AiProbe.AiPayload;
import com.zendeno.agent.probe.events.MessagePart;
import com.zendeno.api.agent.ModelRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The LangChain4j chat or embedding call that the AI name script sees.
 */
public class ChatRequestBuilder implements ModelRequest {
    private ChatAdapter adapter;
    private List<?> messages;
    private AiPayload payload;

    public void init(ChatAdapter adapter, List<?> messages, AiPayload payload) {
        this.adapter = adapter;
        this.messages = messages;
        this.payload = payload;
    }

    @Override
    public String getModelName() {
        return payload.name;
    }

    @Override
    public List<String> getTexts() {
        List<String> texts = new ArrayList<>();
        for (Object message : messages) {
            texts.add(message instanceof MessagePart ? ((MessagePart) message).getText() : adapter.getMessageText(message, Integer.MAX_VALUE));
        }
        return texts;
    }
}
