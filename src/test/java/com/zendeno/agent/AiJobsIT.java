/*
 * Runs the sample LangChain4j and Spring AI applications under the agent with the ai probe and
 * checks the payload, event and telemetry lines printed for each chat and embedding form. The
 * LangChain4j echo models answer from their input: input tokens equal the number of chat messages
 * and output tokens are always 5. The expected counts here therefore follow from the requests the
 * sample app builds.
 */
package com.zendeno.agent;

import example.apps.LangChain4jApp;
import example.apps.SpringAiApp;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.zendeno.agent.AgentRun.assertLine;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * LangChain4j and Spring AI applications with their own models, started with the agent.
 */
class AiJobsIT {
    /**
     * Payload prefix for the echo-chat model; the trailing space separates it from what follows,
     * and a renamed call appends its new name after it, as the named test shows.
     */
    private static final String CHAT = "payload [AI] CHAT: echo-chat ";
    /**
     * The default request holds a system and a user message, so Input Tokens=2;
     * LangChain4jApp.answer always reports 5 output tokens.
     */
    private static final String CHAT_EVENT = "event [AI] Chat: echo-chat, Instructions=[SYSTEM: be brief, USER: hello], Input Tokens=2, Output Tokens=5";

    @Test
    void chatIsRecordedWithTokensAndMessages() throws Exception {
        List<String> lines = AgentRun.run("probes=ai", LangChain4jApp.class, "chat");
        assertLine(lines, CHAT);
        assertLine(lines, "Input Tokens=2, Output Tokens=5");
        assertLine(lines, CHAT_EVENT);
        // One chat call gives exactly one chat request in the telemetry.
        assertLine(lines, "telemetry [AI] Chat Requests: Chat Requests=1;");
    }

    @Test
    void asyncChatIsRecordedWhenItsFutureCompletes() throws Exception {
        // The app blocks on the future's get() before exiting, so the event has to be written once
        // that future completes.
        assertLine(AgentRun.run("probes=ai", LangChain4jApp.class, "async"), CHAT_EVENT);
    }

    @Test
    void streamingChatIsRecordedAtTheCompleteResponse() throws Exception {
        List<String> lines = AgentRun.run("probes=ai", LangChain4jApp.class, "streaming");
        assertLine(lines, "event [AI] Chat: echo-stream, Instructions=[SYSTEM: be brief, USER: hello], Input Tokens=2, Output Tokens=5");
        // The application's own handler still receives both callbacks: the partial text and the
        // complete answer "echo 2", the echoed message count.
        assertLine(lines, "handler got [partial ec, complete echo 2]");
    }

    @Test
    void reactiveChatIsRecordedAtTheCompleteResponse() throws Exception {
        List<String> lines = AgentRun.run("probes=ai", LangChain4jApp.class, "reactive");
        assertLine(lines, "event [AI] Chat: echo-stream, Instructions=[SYSTEM: be brief, USER: hello], Input Tokens=2, Output Tokens=5");
        // Both streaming events still reach the application's own subscriber, one of each type.
        assertLine(lines, "subscriber got [PartialResponse, CompleteResponse]");
    }

    @Test
    void aToolConversationIsRecordedInEveryChatForm() throws Exception {
        // The tools form runs chat, async, streaming and reactive in turn, each with the
        // five-message tool conversation, so four events carry Input Tokens=5 and four payloads
        // are written. The empty ASSISTANT entry is the tool-call message, which has no text.
        List<String> lines = AgentRun.run("probes=ai", LangChain4jApp.class, "tools");
        assertEquals(4, lines.stream().filter(line -> line.contains(
                "Instructions=[SYSTEM: use tools, USER: weather in Oslo, ASSISTANT: , TOOL: sunny and mild, USER: thanks a lot], Input Tokens=5")).count(),
                String.join("\n", lines));
        assertEquals(4, lines.stream().filter(line -> line.startsWith("payload")).count(), String.join("\n", lines));
        // The tool call and the image content in the conversation must not make the agent log an
        // internal error.
        assertTrue(lines.stream().noneMatch(line -> line.startsWith("internal error")), String.join("\n", lines));
    }

    @Test
    void cancellingAnAsyncChatCancelsTheModelsFuture() throws Exception {
        // The model's own future never completes, so no payload may be written; the app prints
        // whether cancelling the future from chatAsync reached that future.
        List<String> lines = AgentRun.run("probes=ai", LangChain4jApp.class, "cancel");
        assertLine(lines, "model future cancelled=true");
        assertTrue(lines.stream().noneMatch(line -> line.startsWith("payload")), String.join("\n", lines));
    }

    @Test
    void everyEmbeddingCallFormIsRecordedOnce() throws Exception {
        List<String> lines = AgentRun.run("probes=ai", LangChain4jApp.class, "embed");
        // Input tokens are summed text lengths from CountingEmbeddingModel: "one" and "two" give
        // 3, "three" plus "four" give 5 + 4 = 9, and "five" gives 4.
        assertLine(lines, "Embedding: counting-embed, Instructions=[TEXT: one], Input Tokens=3");
        assertLine(lines, "Embedding: counting-embed, Instructions=[TEXT: two], Input Tokens=3");
        assertLine(lines, "Embedding: counting-embed, Instructions=[TEXT: three, TEXT: four], Input Tokens=9");
        // The request for "five" is sent once through embed and once through embedAsync, so its
        // line appears twice.
        assertEquals(2, lines.stream().filter(line -> line.contains("Instructions=[TEXT: five], Input Tokens=4")).count(), String.join("\n", lines));
        // One payload per embedding call of the application, five calls in all.
        assertEquals(5, lines.stream().filter(line -> line.startsWith("payload [AI] EMBEDDING: counting-embed ")).count());
        assertLine(lines, "Embedding Requests: Embedding Requests=5;");
    }

    @Test
    void theNameScriptRenamesOrSuppressesCalls() throws Exception {
        // ainame names a class from the sample scripts; the second chat of the named form must
        // leave no payload, so only the renamed call is written.
        List<String> lines = AgentRun.run("probes=ai,ainame=example.apps.Scripts$ModelName", LangChain4jApp.class, "named");
        assertLine(lines, CHAT + "as \"renamed echo-chat\"");
        assertLine(lines, "event [AI] Chat: renamed echo-chat,");
        assertEquals(1, lines.stream().filter(line -> line.startsWith("payload")).count(), String.join("\n", lines));
    }

    @Test
    void springAiObservedCallsAreRecorded() throws Exception {
        List<String> lines = AgentRun.run("probes=ai", SpringAiApp.class, "observed");
        // These counts come from the Spring AI sample's own models, not from the LangChain4j echo
        // rule, and an embedding shows Output Tokens=0.
        assertLine(lines, "event [AI] Chat: spring-chat, Instructions=[SYSTEM: be brief, USER: hello], Input Tokens=4, Output Tokens=6");
        assertLine(lines, "event [AI] Embedding: spring-embed, Instructions=[TEXT: alpha, TEXT: beta], Input Tokens=7, Output Tokens=0");
    }

    @Test
    void bedrockEmbeddingsAreNamedFromTheirApi() throws Exception {
        List<String> lines = AgentRun.run("probes=ai", SpringAiApp.class, "bedrock");
        assertLine(lines, "event [AI] Embedding: amazon.titan-embed-text-v1, Instructions=[TEXT: titan text], Input Tokens=10");
        assertLine(lines, "payload [AI] EMBEDDING: cohere.embed-english-v3 ");
        // Two embedding calls, each named by the model id of its request, give one payload each.
        assertEquals(2, lines.stream().filter(line -> line.startsWith("payload")).count(), String.join("\n", lines));
    }

    @Test
    void postgresMlEmbeddingsAreRecorded() throws Exception {
        List<String> lines = AgentRun.run("probes=ai", SpringAiApp.class, "postgres");
        // Named by the transformer that runs: a request's own, else the default one.
        assertLine(lines, "event [AI] Embedding: distilbert-base-uncased, Instructions=[TEXT: alpha, TEXT: beta]");
        assertLine(lines, "event [AI] Embedding: BAAI/bge-small, Instructions=[TEXT: delta]");
        assertLine(lines, "event [AI] Embedding: distilbert-base-uncased, Instructions=[TEXT: gamma]");
    }
}
