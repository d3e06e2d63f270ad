package com.zendeno.agent.probe.events;

/**
 * One message of a model call, with its role.
 */
public class MessagePart {
    public enum Kind {
        TEXT,
        USER,
        ASSISTANT,
        SYSTEM,
        TOOL,
        OTHER
    }

    private final Kind kind;
    private final String text;

    public MessagePart(Kind kind, String text) {
        this.kind = kind;
        this.text = text;
    }

    public Kind getKind() {
        return kind;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return kind + ": " + text;
    }
}
