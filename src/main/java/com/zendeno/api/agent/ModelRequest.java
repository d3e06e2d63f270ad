package com.zendeno.api.agent;

import java.util.List;

/**
 * The AI model call that an AI name script names.
 */
public interface ModelRequest {
    /**
     * The model name that the call is recorded under.
     */
    String getModelName();

    /**
     * The texts of the call's messages or embedding inputs, in order.
     */
    List<String> getTexts();
}
