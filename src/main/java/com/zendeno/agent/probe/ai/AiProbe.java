/*
 * Records calls made through the langchain4j and Spring AI model APIs as chat or embedding
 * payloads, each with input and output token counts, optional message events and running telemetry
 * totals. The public handlers work in groups: one opens an AiPayload and stashes inputs in the
 * calling thread's RecordingState, a later one takes the payload back and records it, and a third
 * drops the stashed data. Async and streaming calls hand the payload to a ChatFuture or ChatCall,
 * which report back through recordResult. Spring AI observation contexts carry their payload as an
 * attribute instead of the thread stack. A generation counter makes payloads started before a
 * recording toggle inactive.
 */
package com.zendeno.agent.probe.ai;

import com.zendeno.agent.AgentRuntime;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ProfilerSession;
import com.zendeno.agent.probe.Probe;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeTracking;
import com.zendeno.agent.probe.events.MessagePart;
import com.zendeno.agent.probe.events.ProbeRecord;
import com.zendeno.agent.probe.support.ErrorReporter;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.status.ProbeStatus;
import com.zendeno.agent.probe.callee.InstrumentedCall;
import com.zendeno.agent.probe.payload.ProbePayload;
import com.zendeno.agent.probe.structures.AdditionalDataType;
import com.zendeno.agent.probe.structures.MethodMatch;
import com.zendeno.agent.probe.structures.PayloadMetricType;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.structures.TelemetryAggregation;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.InterceptionType;
import com.zendeno.api.agent.ModelRequest;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.LongAdder;

/**
 * Holds one shared set of LongAdder totals and one RecordingState per thread. Every recorded
 * payload ends in applyStats, which completes it and adds to the totals that fillTelemetryData
 * drains.
 */
public class AiProbe extends ProbeTracking implements Probe {
    /**
     * Stored in AiPayload.kind. It picks the counters updated in applyStats, the usage getter in
     * applyEmbeddingResult, and which pending list wrapFuture hands to ChatFuture.
     */
    static final int CHAT_TYPE = 0;
    static final int EMBEDDING_TYPE = 1;

    public static final String CHAT_TYPE_NAME = "Chat";
    public static final String EMBEDDING_TYPE_NAME = "Embedding";

    public static final String INPUT_TOKENS_METRIC = "Input Tokens";
    public static final String OUTPUT_TOKENS_METRIC = "Output Tokens";

    public static final String INSTRUCTIONS_DATA = "Instructions";

    public static final String CHAT_REQUESTS_GROUP = "Chat Requests";
    public static final String AVERAGE_CHAT_DURATION_GROUP = "Average Chat Duration";
    public static final String CHAT_TOKENS_GROUP = "Chat Tokens";
    public static final String EMBEDDING_REQUESTS_GROUP = "Embedding Requests";
    public static final String AVERAGE_EMBEDDING_DURATION_GROUP = "Average Embedding Duration";
    public static final String EMBEDDING_TOKENS_GROUP = "Embedding Tokens";
    public static final String TOKENS_METRIC = "Tokens";

    /**
     * The WITH_CHAIN variant differs only in adding the ChatModel class itself to the
     * comma-separated, minus-prefixed list after the bar.
     */
    private static final String CHAT_MODEL_TARGETS = "dev/langchain4j/model/chat/ChatModel|-dev.langchain4j.model.chat.router.RoutingChatModel";
    private static final String CHAT_MODEL_TARGETS_WITH_CHAIN = "dev/langchain4j/model/chat/ChatModel|-dev.langchain4j.model.chat.router.RoutingChatModel,-dev.langchain4j.model.chat.ChatModel";
    private static final String EMBEDDING_MODEL_TARGET = "dev/langchain4j/model/embedding/EmbeddingModel|-dev.langchain4j.model.embedding.ListeningEmbeddingModel";
    /**
     * Character cap on message text in events. maxTextLength lifts it while a name script is set,
     * but sendEvent callers pass this cap again, so event text is always cut to it.
     */
    private static final int MAX_TEXT_LENGTH = 65000;

    public static final String CHAT_NAME_PREFIX = "CHAT: ";
    public static final String EMBEDDING_NAME_PREFIX = "EMBEDDING: ";

    /**
     * Created lazily by getState. takeState can temporarily replace it with a child state and
     * restoreState puts it back.
     */
    private final ThreadLocal<RecordingState> threadState = AgentRuntime.getInstance().newThreadLocal(() -> null);
    /**
     * Filled only by applyStats and emptied by sumThenReset in fillTelemetryData.
     * setRecording(false) also clears the four chat counters.
     */
    private final LongAdder chatRequestCount = AgentRuntime.getInstance().newLongAdder();
    private final LongAdder chatDurationSum = AgentRuntime.getInstance().newLongAdder();
    private final LongAdder chatInputTokens = AgentRuntime.getInstance().newLongAdder();
    private final LongAdder chatOutputTokens = AgentRuntime.getInstance().newLongAdder();
    private final LongAdder embeddingRequestCount = AgentRuntime.getInstance().newLongAdder();
    private final LongAdder embeddingDurationSum = AgentRuntime.getInstance().newLongAdder();
    private final LongAdder embeddingTokenSum = AgentRuntime.getInstance().newLongAdder();
    /**
     * Key under which a payload rides on the observation context object from the init hook to
     * recordObservationResponse.
     */
    private static final String PAYLOAD_KEY = "__zendeno_payload";
    /**
     * Replaced only by setConfiguration with an AiConfiguration. While non-null, message parts are
     * gathered even with events off, and the script may rename or suppress each recording.
     */
    private RequestResolverScript nameScript;
    /**
     * Copied into each AiPayload when it is made and compared by isActive. For example, a payload
     * made at generation 3 fails isActive once recording is switched off (4) and on again (5)
     * while its call is still running.
     */
    private volatile int generation;

    public AiProbe() {
        super(true);
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // Shared by the MethodMatch on the plain ChatModel.chat definition and by the two-argument
        // CHAT_MODEL_TARGETS chat definition.
        String chatSignature = "(Ldev/langchain4j/model/chat/request/ChatRequest;Ldev/langchain4j/model/chat/ChatRequestOptions;)Ldev/langchain4j/model/chat/response/ChatResponse;";
        // Flags shared by most langchain4j definitions; the chatAsync entries OR an extra bit into
        // them.
        long lc4jFlags = 171799216272L;
        // Spring AI observation-context constructors and setResponse cover chat and embedding
        // through context objects. The streaming chat definitions name the response-handler
        // parameter through callbackIndex, and the entries on ChatAdapter.HANDLER_CLASS intercept
        // that handler's own methods.
        return new InterceptionDefinition[]{
                new InterceptionDefinition("org/springframework/ai/chat/observation/ChatModelObservationContext", "<init>", "(Lorg/springframework/ai/chat/prompt/Prompt;Ljava/lang/String;)V", 137439024128L)
                        .type(InterceptionType.SPRING_AI).handler("chatInit"),
                new InterceptionDefinition("org/springframework/ai/chat/observation/ChatModelObservationContext", "<init>", "(Lorg/springframework/ai/chat/prompt/Prompt;Ljava/lang/String;Z)V", 137439024128L)
                        .type(InterceptionType.SPRING_AI).handler("chatInit"),
                new InterceptionDefinition("org/springframework/ai/embedding/observation/EmbeddingModelObservationContext", "<init>", "(Lorg/springframework/ai/embedding/EmbeddingRequest;Ljava/lang/String;)V", 137439024128L)
                        .type(InterceptionType.SPRING_AI).handler("embeddingInit"),
                new InterceptionDefinition("org/springframework/ai/model/observation/ModelObservationContext", "setResponse", "(Ljava/lang/Object;)V", 34359744512L)
                        .type(InterceptionType.SPRING_AI).handler("setResponse").parameterIndexes(new int[]{0}),
                bedrockEmbeddingDefinition("org/springframework/ai/bedrock/titan/BedrockTitanEmbeddingModel"),
                bedrockEmbeddingDefinition("org/springframework/ai/bedrock/cohere/BedrockCohereEmbeddingModel"),
                new InterceptionDefinition("org/springframework/ai/postgresml/PostgresMlEmbeddingModel", "call", "(Lorg/springframework/ai/embedding/EmbeddingRequest;)Lorg/springframework/ai/embedding/EmbeddingResponse;", 137438953472L)
                        .type(InterceptionType.SPRING_AI).handler("postgresEmbedding").parameterIndexes(new int[]{0}).fields(new String[]{"defaultOptions"}),
                new InterceptionDefinition("org/springframework/ai/postgresml/PostgresMlEmbeddingModel", "embed", "(Ljava/lang/String;)[F", 137438953472L)
                        .type(InterceptionType.SPRING_AI).handler("postgresEmbedding").parameterIndexes(new int[]{0}).fields(new String[]{"defaultOptions"}),
                new InterceptionDefinition(CHAT_MODEL_TARGETS_WITH_CHAIN, "chat", "(Ldev/langchain4j/model/chat/request/ChatRequest;)Ldev/langchain4j/model/chat/response/ChatResponse;", lc4jFlags)
                        .type(InterceptionType.LANG_CHAIN_4J).handler("lc4jChat").parameterIndexes(new int[]{0}),
                new InterceptionDefinition("dev/langchain4j/model/chat/ChatModel", "chat", "(Ldev/langchain4j/model/chat/request/ChatRequest;)Ldev/langchain4j/model/chat/response/ChatResponse;", 171798691968L)
                        .methodMatches(new MethodMatch[]{new MethodMatch("chat", chatSignature)})
                        .type(InterceptionType.LANG_CHAIN_4J).handler("lc4jChat").parameterIndexes(new int[]{0}),
                new InterceptionDefinition(CHAT_MODEL_TARGETS, "chat", chatSignature, lc4jFlags)
                        .type(InterceptionType.LANG_CHAIN_4J).handler("lc4jChat").parameterIndexes(new int[]{0}),
                new InterceptionDefinition(CHAT_MODEL_TARGETS_WITH_CHAIN, "chatAsync", "(Ldev/langchain4j/model/chat/request/ChatRequest;)Ljava/util/concurrent/CompletableFuture;", lc4jFlags | 0x1000_0000)
                        .type(InterceptionType.LANG_CHAIN_4J).handler("lc4jChatAsync").parameterIndexes(new int[]{0}),
                new InterceptionDefinition(CHAT_MODEL_TARGETS, "chatAsync", "(Ldev/langchain4j/model/chat/request/ChatRequest;Ldev/langchain4j/model/chat/ChatRequestOptions;)Ljava/util/concurrent/CompletableFuture;", lc4jFlags | 0x1000_0000)
                        .type(InterceptionType.LANG_CHAIN_4J).handler("lc4jChatAsync").parameterIndexes(new int[]{0}),
                new InterceptionDefinition("dev/langchain4j/model/chat/StreamingChatModel", "chat", "(Ldev/langchain4j/model/chat/request/ChatRequest;Ldev/langchain4j/model/chat/response/StreamingChatResponseHandler;)V", 34359738512L)
                        .type(InterceptionType.LANG_CHAIN_4J).handler("lc4jStreamingChat").parameterIndexes(new int[]{0, 1}).callbackIndex(1),
                new InterceptionDefinition("dev/langchain4j/model/chat/StreamingChatModel", "chat", "(Ldev/langchain4j/model/chat/request/ChatRequest;Ldev/langchain4j/model/chat/ChatRequestOptions;Ldev/langchain4j/model/chat/response/StreamingChatResponseHandler;)V", 34359738512L)
                        .type(InterceptionType.LANG_CHAIN_4J).handler("lc4jStreamingChat").parameterIndexes(new int[]{0, 2}).callbackIndex(2),
                new InterceptionDefinition("dev/langchain4j/model/chat/StreamingChatModel", "chat", "(Ldev/langchain4j/model/chat/request/ChatRequest;)Ljava/util/concurrent/Flow$Publisher;", 172067127440L)
                        .type(InterceptionType.LANG_CHAIN_4J).handler("lc4jReactiveChat").parameterIndexes(new int[]{0}),
                new InterceptionDefinition(ChatAdapter.HANDLER_CLASS, "onCompleteResponse", "(Ldev/langchain4j/model/chat/response/ChatResponse;)V", 34359738368L)
                        .type(InterceptionType.LANG_CHAIN_4J).handler("lc4jStreamingChatResponse").parameterIndexes(new int[]{0}),
                signalDefinition("onPartialResponse"),
                signalDefinition("onPartialThinking"),
                signalDefinition("onPartialToolCall"),
                signalDefinition("onCompleteToolCall"),
                signalDefinition("onUnmappedRawEvent"),
                signalDefinition("onError"),
                new InterceptionDefinition(EMBEDDING_MODEL_TARGET, "embed", "(Ljava/lang/String;)Ldev/langchain4j/model/output/Response;", 171799216272L)
                        .type(InterceptionType.LANG_CHAIN_4J).handler("lc4jEmbedStr").parameterIndexes(new int[]{0}),
                new InterceptionDefinition(EMBEDDING_MODEL_TARGET, "embed", "(Ldev/langchain4j/data/segment/TextSegment;)Ldev/langchain4j/model/output/Response;", 171799216272L)
                        .type(InterceptionType.LANG_CHAIN_4J).handler("lc4jEmbedSeg").parameterIndexes(new int[]{0}),
                new InterceptionDefinition(EMBEDDING_MODEL_TARGET, "embedAll", "(Ljava/util/List;)Ldev/langchain4j/model/output/Response;", 171799216272L)
                        .type(InterceptionType.LANG_CHAIN_4J).handler("lc4jEmbedAll").parameterIndexes(new int[]{0}),
                new InterceptionDefinition(EMBEDDING_MODEL_TARGET, "embed", "(Ldev/langchain4j/model/embedding/request/EmbeddingRequest;)Ldev/langchain4j/model/embedding/response/EmbeddingResponse;", 171799216272L)
                        .type(InterceptionType.LANG_CHAIN_4J).handler("lc4jEmbedRequest").parameterIndexes(new int[]{0}),
                new InterceptionDefinition(EMBEDDING_MODEL_TARGET, "embedAsync", "(Ldev/langchain4j/model/embedding/request/EmbeddingRequest;)Ljava/util/concurrent/CompletableFuture;", 172067651728L)
                        .type(InterceptionType.LANG_CHAIN_4J).handler("lc4jEmbedAsync").parameterIndexes(new int[]{0}),
        };
    }

    /**
     * Passes no descriptor and sets only a handler, with no type or parameter indexes, unlike the
     * other definitions.
     */
    private static InterceptionDefinition signalDefinition(String signal) {
        return new InterceptionDefinition(ChatAdapter.HANDLER_CLASS, signal, null, 256L)
                .handler("lc4jStreamingSignal");
    }

    /**
     * Shared definition for the two embedding model classes; it captures parameter 0 and the
     * embeddingApi field.
     */
    private static InterceptionDefinition bedrockEmbeddingDefinition(String className) {
        return new InterceptionDefinition(className, "call", "(Lorg/springframework/ai/embedding/EmbeddingRequest;)Lorg/springframework/ai/embedding/EmbeddingResponse;", 137438953472L)
                .type(InterceptionType.SPRING_AI).handler("bedrockEmbedding").parameterIndexes(new int[]{0}).fields(new String[]{"embeddingApi"});
    }

    
    /**
     * beginEmbedding opens the payload. It returns null when recording is off, when enter fails,
     * or when neither events nor a script need input, and in those cases nothing is stashed.
     */
    public void recordInputText(ChatAdapter adapter, Object self, String text) {
        RecordingState state = beginEmbedding(adapter, self, null);
        if (state != null && text != null)
            state.pendingInput = Collections.singletonList(new MessagePart(MessagePart.Kind.TEXT, resolveText(text)));
    }

    
    /**
     * pendingInput is cleared before recording, so a failure while recording cannot carry it into
     * the next call on this thread. recording is checked again because it may have been switched
     * off during the call. The intercepted instance is passed on as the result whose usage is
     * read.
     */
    public void endEmbedding(Object instance, ChatAdapter adapter) {
        RecordingState state = getState();
        AiPayload payload = state.exit(this);
        if (payload != null) {
            List<MessagePart> input = state.pendingInput;
            state.pendingInput = null;
            if (recording)
                recordNamedResult(adapter, instance, payload, input);
        }
    }

    /**
     * The script is consulted only when request messages exist. Its exceptions are swallowed, so
     * stats still go out under the default name. flushChat in finally unbinds the reused builder
     * whether or not the script succeeds.
     */
    private void recordNamedResult(ChatAdapter adapter, Object result, AiPayload payload, List<MessagePart> requestMessages) {
        if (nameScript != null) {
            RecordingState state = getState();
            try {
                if (requestMessages != null) {
                    ModelRequest ctx = state.chatRequest(adapter, requestMessages, payload);
                    String name = nameScript.getName(ProfilerSession.current(), ctx);
                    // a null name from the script suppresses the recording
                    if (name == null)
                        return;
                    payload.name = name;
                    payload.setDescription(contextImpl, name);
                }
            } catch (Throwable t) {
                if (isDebugUserScripts())
                    t.printStackTrace();
            } finally {
                state.flushChat();
            }
        }

        // A null name from the script returns above, before this point, so a suppressed recording
        // adds nothing to the counters and sends no event.
        Object usage = adapter.getEmbeddingUsage(result);
        int inputSize = adapter.getInputTokens(usage);
        int outputSize = adapter.getOutputTokens(usage);
        applyStats(payload, inputSize, outputSize);
        if (eventRecording) {
            // An event is still sent, with no messages, when no input was stashed.
            if (requestMessages == null)
                requestMessages = Collections.emptyList();
            sendEvent(payload, inputSize, outputSize, toTextParts(adapter, requestMessages, MAX_TEXT_LENGTH));
        }
    }

    
    /**
     * Drops the stashed input without completing the payload, so the call adds nothing to the
     * counters or events.
     */
    public void clearPendingInput() {
        RecordingState state = getState();
        if (state.exit(this) != null)
            state.pendingInput = null;
    }

    
    /**
     * Same as recordInputText, but the text comes from the adapter's getText on the message
     * object.
     */
    public void recordInputValue(ChatAdapter adapter, Object self, Object message) {
        RecordingState state = beginEmbedding(adapter, self, null);
        if (state != null && message != null)
            state.pendingInput = Collections.singletonList(new MessagePart(MessagePart.Kind.TEXT, resolveText(adapter.getText(message))));
    }

    
    /**
     * Segment calls share endEmbedding's exit path; the other endEmbed* methods below do the same.
     */
    public void endEmbedSegment(Object instance, ChatAdapter adapter) {
        endEmbedding(instance, adapter);
    }

    
    public void clearEmbedSegment() {
        clearPendingInput();
    }

    
    /**
     * Builds one TEXT part per element, in list order. A null list leaves pendingInput null, and
     * endEmbedding then sends an empty message list.
     */
    public void recordInputList(ChatAdapter adapter, Object self, List<?> messages) {
        RecordingState state = beginEmbedding(adapter, self, null);
        if (state != null && messages != null) {
            List<MessagePart> pending = new ArrayList<>(messages.size());
            for (int i = 0; i < messages.size(); ++i)
                pending.add(new MessagePart(MessagePart.Kind.TEXT, resolveText(adapter.getText(messages.get(i)))));
            state.pendingInput = pending;
        }
    }

    
    public void endEmbedAll(Object instance, ChatAdapter adapter) {
        endEmbedding(instance, adapter);
    }

    
    public void clearEmbedAll() {
        clearPendingInput();
    }

    
    /**
     * Unlike the other recordInput* handlers, the request is passed to beginEmbedding for naming.
     * Texts come from getInputText with the maxTextLength cap instead of resolveText. A single
     * input avoids allocating an ArrayList.
     */
    public void recordInputRequest(ChatAdapter adapter, Object self, Object request) {
        RecordingState state = beginEmbedding(adapter, self, request);
        if (state != null) {
            List<?> inputs = adapter.getInputs(request);
            if (inputs != null) {
                if (inputs.size() == 1)
                    state.pendingInput = Collections.singletonList(new MessagePart(MessagePart.Kind.TEXT, adapter.getInputText(inputs.get(0), maxTextLength())));
                else {
                    List<MessagePart> pending = new ArrayList<>(inputs.size());
                    for (Object input : inputs)
                        pending.add(new MessagePart(MessagePart.Kind.TEXT, adapter.getInputText(input, maxTextLength())));
                    state.pendingInput = pending;
                }
            }
        }
    }

    
    public void endEmbedRequest(Object instance, ChatAdapter adapter) {
        endEmbedding(instance, adapter);
    }

    
    public void clearEmbedRequest() {
        clearPendingInput();
    }

    
    /**
     * Stashes input exactly as the synchronous request form does; wrapEmbeddingFuture later takes
     * it with the payload.
     */
    public void recordInputRequestAsync(ChatAdapter adapter, Object self, Object request) {
        recordInputRequest(adapter, self, request);
    }

    
    public Object wrapEmbeddingFuture(Object future, ChatAdapter adapter) {
        return wrapFuture(future, adapter);
    }

    
    /**
     * Clears both pending lists because wrapFuture reads both.
     */
    public void clearEmbedAsync() {
        resetOutputState();
    }

    
    /**
     * Message parts are built only when events or a script will use them, with the text cap lifted
     * under a script.
     */
    public void recordChatMessages(ChatAdapter adapter, Object self, Object request) {
        RecordingState state = beginChat(adapter, self, request);
        if (state != null)
            if (eventRecording || nameScript != null)
                state.pendingMessages = toTextParts(adapter, adapter.getMessages(request), maxTextLength());
    }

    
    public Object wrapChatFuture(Object future, ChatAdapter adapter) {
        return wrapFuture(future, adapter);
    }

    
    public void resetChatState() {
        resetOutputState();
    }

    private void resetOutputState() {
        RecordingState state = getState();
        if (state.exit(this) != null) {
            state.pendingMessages = null;
            state.pendingInput = null;
        }
    }

    /**
     * Takes the payload off the stack and clears both pending lists whatever happens next. Only an
     * active payload with a CompletableFuture result gets wrapped; otherwise the original result
     * is returned and the payload is dropped unrecorded. Chat payloads hand ChatFuture
     * pendingMessages, and embedding payloads hand it pendingInput.
     */
    private Object wrapFuture(Object result, ChatAdapter adapter) {
        RecordingState state = getState();
        AiPayload payload = state.exit(this);
        if (payload != null) {
            List<MessagePart> output = state.pendingMessages;
            List<MessagePart> input = state.pendingInput;
            state.pendingMessages = null;
            state.pendingInput = null;
            if (result instanceof CompletableFuture) {
                CompletableFuture<Object> future = (CompletableFuture<Object>) result;
                if (isActive(payload))
                    return new ChatFuture(this, future, adapter, payload, payload.kind == CHAT_TYPE ? output : input);
            }
        }
        return result;
    }

    /**
     * When the thread has open work (depth, nestingLevel or callDepth non-zero), installs the
     * thread's reusable child state, whose counters start at zero, and returns the old state for
     * restoreState. Returns null, changing nothing, when nothing is open.
     */
    RecordingState takeState() {
        RecordingState state = threadState.get();
        if (state != null && state.hasPending()) {
            threadState.set(state.childState(this));
            return state;
        }
        return null;
    }

    /**
     * Null-tolerant, so the result of takeState can be passed back unchecked.
     */
    void restoreState(RecordingState state) {
        if (state != null)
            threadState.set(state);
    }

    /**
     * Chat payloads go through recordChatResultList; embedding payloads go through
     * recordNamedResult with the result as the usage source.
     */
    void recordResult(ChatAdapter adapter, AiPayload payload, List<MessagePart> request, Object result) {
        if (isActive(payload))
            if (payload.kind == CHAT_TYPE)
                recordChatResultList(adapter, request, result, payload);
            else
                recordNamedResult(adapter, result, payload, request);
    }

    /**
     * The payload is pushed whenever enter succeeds, even when null is returned because no input
     * needs stashing. pendingInput is reset so input from an earlier call is never attached to
     * this one.
     */
    private RecordingState beginEmbedding(ChatAdapter adapter, Object self, Object object) {
        if (recording) {
            RecordingState state = getState();
            if (state.enter()) {
                String name = adapter.getEmbeddingName(self, object);
                AiPayload payload = new AiPayload(EMBEDDING_NAME_PREFIX + name, EMBEDDING_TYPE, name, generation);
                state.threadManager.fillAsync(payload, 16384);
                state.push(payload);
                state.pendingInput = null;
                if (eventRecording || nameScript != null)
                    return state;
            }
        }
        return null;
    }

    
    /**
     * pushNesting runs before every early return, so each exit's popNesting finds a matching
     * entry. For example, an outer streaming model delegating to an inner one: outer push (stack
     * [0]) and level 1 wraps the handler; inner push ([0,1]) and level 2 returns unchanged; the
     * two pops restore 1, then 0.
     */
    public Object wrapStreamingHandler(ChatAdapter adapter, Object model, Object request, Object result) {
        RecordingState state = getState();
        pushNesting(state);

        if (adapter.isIgnored(model))
            return result;
        if (++state.nestingLevel != 1) return result;
        // A handler that already carries a ChatCall is left as is, so one stream gets only one
        // callback.
        if (result instanceof InstrumentedCall && ((InstrumentedCall) result).__ejt_getPayload() instanceof ChatCall)
            return result;
        if (recording) {
            // A payload already open on this thread blocks a second one here.
            if (model != null && request != null && result != null && getState().currentPayload == null) {
                ChatCall callback = createChatPayload(adapter, adapter.getChatName(request, model), request);
                if (callback != null)
                    return adapter.attachCallback(result, callback);
            }
        }

        return result;
    }

    
    /**
     * Undoes the pushNesting made in wrapStreamingHandler; throwStreamingChat does the same.
     */
    public void exitStreamingChat() {
        popNesting();
    }

    
    public void throwStreamingChat() {
        exitStreamingChat();
    }

    
    /**
     * Completes a ChatCall attached to handler, then resetNesting saves the current level and
     * restarts from 0. Calls made from the callback count as outermost again until the matching
     * pop.
     */
    public void recordStreamingResponse(ChatAdapter adapter, Object handler, Object response) {
        // Only handlers wrapped by wrapStreamingHandler carry a ChatCall; others just get their
        // nesting reset.
        if (handler instanceof InstrumentedCall) {
            Object payload = ((InstrumentedCall) handler).__ejt_getPayload();
            if (payload instanceof ChatCall)
                ((ChatCall)payload).complete(response);
        }
        resetNesting();
    }

    
    public void exitStreamingResponse() {
        popNesting();
    }

    
    public void throwStreamingResponse() {
        popNesting();
    }

    
    /**
     * Pairs with popNesting in exitStreamingResponse or throwStreamingResponse.
     */
    public void resetNesting() {
        RecordingState state = getState();
        pushNesting(state);
        state.nestingLevel = 0;
    }

    /**
     * The stack is made on first use and kept on the thread's state afterward.
     */
    private static void pushNesting(RecordingState state) {
        if (state.nestingStack == null)
            state.nestingStack = new ArrayDeque<>();
        state.nestingStack.push(state.nestingLevel);
    }

    
    /**
     * Each call needs an earlier matching push; ArrayDeque.pop throws on an empty stack.
     */
    public void popNesting() {
        RecordingState state = getState();
        state.nestingLevel = state.nestingStack.pop();
    }

    
    public void throwStreamingSignal() {
        popNesting();
    }

    /**
     * Returns the old level so the caller can restore it with setNesting. For example, at level 2,
     * enterNesting(false) returns 2 and sets 0; enterNesting(true) returns 2 and sets 3.
     */
    int enterNesting(boolean preserve) {
        RecordingState state = getState();
        int previous = state.nestingLevel;
        state.nestingLevel = preserve ? previous + 1 : 0;
        return previous;
    }

    void setNesting(int value) {
        getState().nestingLevel = value;
    }

    
    /**
     * callDepth counts re-entrant calls. The postfix test means only the outermost entry stores
     * the chat name and request.
     */
    public void beginChatCall(ChatAdapter adapter, Object model, Object request) {
        RecordingState state = getState();
        // callDepth is incremented even for ignored models, so the decrement in endChatCallWrap or
        // endChatCallCount stays balanced.
        if (state.callDepth++ == 0 && !adapter.isIgnored(model)) {
            state.pendingChatName = adapter.getChatName(request, model);
            state.pendingChatRequest = request;
        }
    }

    
    /**
     * At the outermost exit the pending fields are cleared before wrapping, so they cannot leak
     * into the next call. The supplier builds the payload only if nestingLevel is 0 when it runs.
     * A null request means the call was ignored, and the result stays unwrapped.
     */
    public Object endChatCallWrap(Object result, ChatAdapter adapter) {
        RecordingState state = getState();
        if (--state.callDepth == 0) {
            String name = state.pendingChatName;
            Object request = state.pendingChatRequest;
            state.pendingChatName = null;
            state.pendingChatRequest = null;
            if (request == null)
                return result;
            // name and request are copied to locals because the fields are already cleared.
            // nestingLevel is read when the supplier runs, not now.
            return AgentRuntime.getInstance().wrapResult(result, () -> getState().nestingLevel == 0 ? createChatPayload(adapter, name, request) : null);
        }
        return result;
    }

    
    /**
     * The counting-only exit decrements callDepth and clears the pending fields without wrapping
     * anything.
     */
    public void endChatCallCount() {
        RecordingState state = getState();
        if (--state.callDepth == 0) {
            state.pendingChatName = null;
            state.pendingChatRequest = null;
        }
    }

    /**
     * generation is read before the checks and stored in the payload. Any failure is reported and
     * null is returned; wrapStreamingHandler then returns the handler unwrapped.
     */
    private ChatCall createChatPayload(ChatAdapter adapter, String name, Object request) {
        int gen = generation;
        if (recording && getState().currentPayload == null) {
            try {
                AiPayload payload = new AiPayload(CHAT_NAME_PREFIX + name, CHAT_TYPE, name, gen);
                getState().threadManager.fillAsync(payload, 16384);
                List<MessagePart> parts = !eventRecording && nameScript == null ? null : toTextParts(adapter, adapter.getMessages(request), maxTextLength());
                return new ChatCall(this, adapter, payload, parts);
            } catch (Throwable t) {
                ErrorReporter.report(t);
            }
        }
        return null;
    }

    /**
     * A payload counts only if recording is on and no toggle happened since it was made.
     */
    boolean isActive(AiPayload payload) {
        return payload.generation == generation && recording;
    }

    
    /**
     * A null request skips everything, so no payload is pushed. Messages are pulled from the
     * stored request later in recordChatResult, only if needed.
     */
    public void recordChatInput(ChatAdapter adapter, Object self, Object request) {
        if (request != null) {
            RecordingState state = beginChat(adapter, self, request);
            if (state != null)
                state.pendingRequest = request;
        }
    }

    /**
     * Requires a non-null model instance and nestingLevel 0, so calls made inside a streaming or
     * wrapped chat call do not open a payload.
     */
    private RecordingState beginChat(ChatAdapter adapter, Object self, Object object) {
        if (recording && self != null) {
            RecordingState state = getState();
            if (state.enter() && state.nestingLevel == 0) {
                String name = adapter.getRequestChatName(object, self);
                AiPayload payload = new AiPayload(CHAT_NAME_PREFIX + name, CHAT_TYPE, name, generation);
                state.threadManager.fillAsync(payload, 16384);
                state.push(payload);
                state.pendingMessages = null;
                return state;
            }
        }
        return null;
    }

    
    /**
     * Drops the stored request without completing the payload.
     */
    public void clearChatRequest() {
        RecordingState state = getState();
        if (state.exit(this) != null)
            state.pendingRequest = null;
    }

    
    /**
     * A payload is recorded only with both a stored request and a non-null response, and only
     * while recording is on. Otherwise it is discarded without stats.
     */
    public void finishChatRecord(Object response, ChatAdapter adapter) {
        RecordingState state = getState();
        AiPayload payload = state.exit(this);
        if (payload != null) {
            Object request = state.pendingRequest;
            state.pendingRequest = null;
            if (request != null) {
                if (response != null)
                    if (recording)
                        recordChatResult(adapter, request, response, payload);
            }
        }
    }

    /**
     * Messages are fetched only when events or the script will read them.
     */
    private void recordChatResult(ChatAdapter adapter, Object request, Object response, AiPayload payload) {
        List<?> inputs = !eventRecording && nameScript == null ? null : adapter.getMessages(request);
        recordChatResultList(adapter, inputs, response, payload);
    }

    private void recordChatResultList(ChatAdapter adapter, List<?> inputs, Object result, AiPayload payload) {
        Object usage = adapter.getChatUsage(result);
        int inputSize = adapter.getInputTokens(usage);
        int outputSize = adapter.getOutputTokens(usage);
        applyScriptAndStats(adapter, inputs, payload, inputSize, outputSize);
    }

    /**
     * Works like recordNamedResult, except that no event is sent when inputs is null.
     */
    void applyScriptAndStats(ChatAdapter adapter, List<?> inputs, AiPayload payload, int inputSize, int outputSize) {
        if (nameScript != null) {
            RecordingState state = getState();
            try {
                if (inputs != null) {
                    ModelRequest ctx = state.chatRequest(adapter, inputs, payload);
                    String name = nameScript.getName(ProfilerSession.current(), ctx);
                    // a null name from the script suppresses the recording
                    if (name == null)
                        return;
                    payload.name = name;
                    payload.setDescription(contextImpl, name);
                }
            } catch (Throwable t) {
                if (isDebugUserScripts())
                    t.printStackTrace();
            } finally {
                state.flushChat();
            }
        }

        applyStats(payload, inputSize, outputSize);
        if (eventRecording && inputs != null)
            sendEvent(payload, inputSize, outputSize, toTextParts(adapter, inputs, MAX_TEXT_LENGTH));
    }

    /**
     * A null list gives null. MessagePart elements are reused unless longer than the cap: with a
     * cap of 65000, a 70000-character part becomes a new part of the same kind with its first
     * 65000 characters. Other objects are converted by the adapter and their role is mapped
     * through toChatRole.
     */
    private static List<MessagePart> toTextParts(ChatAdapter adapter, List<?> messages, int maxTextLength) {
        if (messages == null)
            return null;
        List<MessagePart> result = new ArrayList<>(messages.size());
        for (Object message : messages) {
            if (message instanceof MessagePart) {
                MessagePart part = (MessagePart) message;
                String text = part.getText();
                result.add(text.length() > maxTextLength ? new MessagePart(part.getKind(), text.substring(0, maxTextLength)) : part);
            } else {
                String text = adapter.getMessageText(message, maxTextLength);
                MessagePart.Kind role = toChatRole(adapter.getRole(message));
                result.add(new MessagePart(role, text));
            }
        }
        return result;
    }

    /**
     * Value slots are 0 for messages, 1 for input tokens and 2 for output tokens. The description
     * uses payload.name, which may be the script's name.
     */
    private void sendEvent(AiPayload payload, int inputSize, int outputSize, Collection<MessagePart> messages) {
        ProbeRecord event = contextImpl.createEvent(null, payload, payload.kind, null);
        event.setDescription(contextImpl, payload.name);
        event.setValue(0, messages);
        event.setValue(1, inputSize);
        event.setValue(2, outputSize);
        contextImpl.recordEvent(null, event);
    }

    
    /**
     * The payload is stored on arg0 under PAYLOAD_KEY instead of being pushed on the thread's
     * stack. recordObservationResponse looks it up on the same object.
     */
    public void beginChatPayload(EmbeddingAdapter adapter, Object arg0) {
        // No enter or push happens here, so this payload is not counted in the thread's depth.
        if (recording && arg0 != null) {
            Object request = adapter.getRequest(arg0);
            if (request != null) {
                RecordingState state = getState();
                String name = adapter.getChatName(request);
                AiPayload payload = new AiPayload(CHAT_NAME_PREFIX + name, CHAT_TYPE, name, generation);
                state.threadManager.fillAsync(payload, 16384);
                adapter.setAttribute(arg0, PAYLOAD_KEY, payload);
            }
        }
    }

    
    public void beginEmbeddingPayload(EmbeddingAdapter adapter, Object arg0) {
        if (recording && arg0 != null) {
            RecordingState state = getState();
            // An embedding already open through beginEmbeddingRecord on this thread blocks a
            // second payload here.
            if (state.embeddingPending) return;
            Object request = adapter.getRequest(arg0);
            if (request != null) {
                String name = adapter.getEmbeddingName(request);
                AiPayload payload = new AiPayload(EMBEDDING_NAME_PREFIX + name, EMBEDDING_TYPE, name, generation);
                state.threadManager.fillAsync(payload, 16384);
                adapter.setAttribute(arg0, PAYLOAD_KEY, payload);
            }
        }
    }

    
    /**
     * The payload name is the model name the adapter reads from the captured embeddingApi object.
     */
    public void recordBedrockEmbeddingInput(EmbeddingAdapter adapter, Object request, Object embeddingApi) {
        RecordingState state = beginEmbeddingRecord();
        if (state != null)
            recordEmbeddingRequest(state, adapter, request, adapter.getModelName(embeddingApi));
    }

    
    public void finishEmbeddingPayload(Object response, EmbeddingAdapter adapter) {
        finishEmbedding(response, adapter);
    }

    
    public void clearEmbeddingCall() {
        clearPendingEmbedding();
    }

    
    /**
     * The name comes from the adapter, using the input together with the default options.
     */
    public void recordPostgresEmbeddingInput(EmbeddingAdapter adapter, Object input, Object defaultOptions) {
        RecordingState state = beginEmbeddingRecord();
        if (state != null)
            recordEmbeddingRequest(state, adapter, input, adapter.getOptionsModelName(input, defaultOptions));
    }

    
    public void finishEmbeddingCall(Object response, EmbeddingAdapter adapter) {
        finishEmbedding(response, adapter);
    }

    
    public void clearEmbeddingState() {
        clearPendingEmbedding();
    }

    /**
     * embeddingPending is cleared only in finishEmbedding and clearPendingEmbedding, and only when
     * exit yields a payload.
     */
    private RecordingState beginEmbeddingRecord() {
        if (recording) {
            RecordingState state = getState();
            if (state.enter()) {
                // Set even when the caller then stashes nothing, because beginEmbeddingPayload
                // tests it.
                state.embeddingPending = true;
                return state;
            }
        }
        return null;
    }

    private void recordEmbeddingRequest(RecordingState state, EmbeddingAdapter adapter, Object input, String name) {
        // Pushed on the thread stack for finishEmbedding. pendingEmbedInputs is reset first, so a
        // skipped stash cannot leave an older list behind.
        AiPayload payload = new AiPayload(EMBEDDING_NAME_PREFIX + name, EMBEDDING_TYPE, name, generation);
        state.threadManager.fillAsync(payload, 16384);
        state.push(payload);
        state.pendingEmbedInputs = null;
        // A null or String input becomes a one-element list, and a null element shows as empty text
        // in the event. Otherwise the adapter's input list is used, which may be null.
        if (eventRecording || nameScript != null)
            state.pendingEmbedInputs = input == null || input instanceof String ? Collections.singletonList(input) : extractList(adapter, input);
    }

    /**
     * A null result or an inactive payload is dropped after the state is cleared. A float[] result
     * carries no usage object, so null is passed in its place.
     */
    private void finishEmbedding(Object result, EmbeddingAdapter adapter) {
        RecordingState state = getState();
        AiPayload payload = state.exit(this);
        if (payload != null) {
            List<?> inputs = state.pendingEmbedInputs;
            state.pendingEmbedInputs = null;
            state.embeddingPending = false;
            if (result != null && isActive(payload))
                applyEmbeddingResult(adapter, result instanceof float[] ? null : result, payload, inputs);
        }
    }

    /**
     * Clears the same flags as finishEmbedding but records nothing.
     */
    private void clearPendingEmbedding() {
        RecordingState state = getState();
        if (state.exit(this) != null) {
            state.pendingEmbedInputs = null;
            state.embeddingPending = false;
        }
    }

    
    /**
     * Reads the payload stored by beginChatPayload or beginEmbeddingPayload on the same context
     * object. It serves both kinds, and re-extracts inputs from the context's request only when
     * events or a script need them.
     */
    public void recordObservationResponse(EmbeddingAdapter adapter, Object arg0, Object result) {
        if (recording && arg0 != null) {
            Object payloadObject = adapter.getAttribute(arg0, PAYLOAD_KEY);
            if (payloadObject instanceof AiPayload && isActive((AiPayload) payloadObject)) {
                List<?> inputs = !eventRecording && nameScript == null ? null : extractList(adapter, adapter.getRequest(arg0));
                applyEmbeddingResult(adapter, result, (AiPayload) payloadObject, inputs);
            }
        }
    }

    /**
     * Token usage is read through the chat or embedding getter chosen by kind. The script is
     * consulted only with inputs present, and flushEmbedding unbinds the reused builder in every
     * case.
     */
    private void applyEmbeddingResult(EmbeddingAdapter adapter, Object result, AiPayload payload, List<?> inputs) {
        Object statistics = payload.kind == CHAT_TYPE ? adapter.getChatUsage(result) : adapter.getEmbeddingUsage(result);
        int inputSize = adapter.getInputTokens(statistics);
        int outputSize = adapter.getOutputTokens(statistics);
        if (nameScript != null && inputs != null) {
            RecordingState state = getState();
            try {
                ModelRequest ctx = state.embeddingRequest(adapter, inputs, payload);
                String name = nameScript.getName(ProfilerSession.current(), ctx);
                if (name == null)
                    return;
                payload.name = name;
                payload.setDescription(contextImpl, name);
            } catch (Throwable t) {
                if (isDebugUserScripts())
                    t.printStackTrace();
            } finally {
                state.flushEmbedding();
            }
        }

        applyStats(payload, inputSize, outputSize);
        if (eventRecording && inputs != null) {
            List<MessagePart> events = new ArrayList<>(inputs.size());
            // String inputs become TEXT parts. A null input on an embedding payload becomes a TEXT
            // part with empty text through truncate. Anything else, including a null on a chat
            // payload, goes through the adapter with toEmbeddingRole.
            for (Object input : inputs) {
                String text;
                MessagePart.Kind role;
                if (input instanceof String) {
                    text = (String) input;
                    role = MessagePart.Kind.TEXT;
                } else if (input == null && payload.kind == EMBEDDING_TYPE){
                    text = null;
                    role = MessagePart.Kind.TEXT;
                } else {
                    text = adapter.getText(input);
                    role = toEmbeddingRole(adapter.getRole(input));
                }
                events.add(new MessagePart(role, truncate(text)));
            }
            sendEvent(payload, inputSize, outputSize, events);
        }
    }

    /**
     * Gives null for a null message or when the adapter's inputs are not a List.
     */
    private static List<?> extractList(EmbeddingAdapter adapter, Object message) {
        if (message != null) {
            Object textObject = adapter.getInputs(message);
            if (textObject instanceof List)
                return (List<?>) textObject;
        }
        return null;
    }

    /**
     * The two token slots follow the order of the input and output metrics registered in
     * getMetaData. Duration is read only after calculateAsyncTime and completePayload have run.
     * Embedding tokens go into one sum, while chat keeps input and output apart.
     */
    private void applyStats(AiPayload payload, int inputSize, int outputSize) {
        payload.setAdditional(ProbePayload.FIRST_ADDITIONAL_SLOT, inputSize, 1);
        payload.setAdditional(ProbePayload.FIRST_ADDITIONAL_SLOT + 1, outputSize, 1);

        ZendeNoThreadManager.calculateAsyncTime(payload);
        contextImpl.completePayload(payload);
        long duration = payload.getTime(ProbePayload.DURATION);

        if (payload.kind == EMBEDDING_TYPE) {
            embeddingTokenSum.add(inputSize + outputSize);
            embeddingDurationSum.add(duration);
            embeddingRequestCount.increment();
        } else {
            chatInputTokens.add(inputSize);
            chatOutputTokens.add(outputSize);
            chatDurationSum.add(duration);
            chatRequestCount.increment();
        }
    }

    /**
     * Null becomes empty text, and longer text is cut: a 70000-character string keeps its first
     * 65000 characters.
     */
    private static String truncate(String s) {
        if (s == null)
            s = "";
        else if (s.length() > MAX_TEXT_LENGTH)
            s = s.substring(0, MAX_TEXT_LENGTH);
        return s;
    }

    /**
     * With a script set, non-null text is kept whole so the script sees it all; otherwise it is
     * truncated, with null becoming empty text.
     */
    private String resolveText(String text) {
        return nameScript != null && text != null ? text : truncate(text);
    }

    private int maxTextLength() {
        return nameScript == null ? MAX_TEXT_LENGTH : Integer.MAX_VALUE;
    }

    /**
     * Matches by enum constant name, so no langchain4j type is needed here. A non-enum or an
     * unlisted name maps to OTHER.
     */
    static MessagePart.Kind toChatRole(Object role) {
        if (role instanceof Enum)
            switch (((Enum<?>)role).name()) {
                case "USER":
                    return MessagePart.Kind.USER;
                case "AI":
                    return MessagePart.Kind.ASSISTANT;
                case "SYSTEM":
                    return MessagePart.Kind.SYSTEM;
                case "TOOL_EXECUTION_RESULT":
                    return MessagePart.Kind.TOOL;
            }
        return MessagePart.Kind.OTHER;
    }

    /**
     * Uses a different set of constant names from toChatRole: ASSISTANT and TOOL instead of AI and
     * TOOL_EXECUTION_RESULT.
     */
    static MessagePart.Kind toEmbeddingRole(Object role) {
        if (role instanceof Enum)
            switch (((Enum<?>)role).name()) {
                case "USER":
                    return MessagePart.Kind.USER;
                case "ASSISTANT":
                    return MessagePart.Kind.ASSISTANT;
                case "SYSTEM":
                    return MessagePart.Kind.SYSTEM;
                case "TOOL":
                    return MessagePart.Kind.TOOL;
            }
        return MessagePart.Kind.OTHER;
    }

    /**
     * A configuration of another type leaves the current nameScript in place.
     */
    @Override
    public void setConfiguration(ProbeConfiguration newConfig, ProbeStatus probeStatus, boolean changed) {
        super.setConfiguration(newConfig, probeStatus, changed);
        if (newConfig instanceof AiConfiguration)
            nameScript = ((AiConfiguration) newConfig).getRequestResolverScript();
    }

    @Override
    public void setRecording(boolean recordPayload, boolean recordEvent, boolean recordForTelemetry) {
        // Compared against the recording value held on entry. Any change, on or off, bumps
        // generation, so every payload still in flight becomes inactive.
        boolean changed = recordPayload != recording;
        super.setRecording(recordPayload, recordEvent, recordForTelemetry);
        if (changed)
            ++generation;
        if (!recordPayload) {
            chatRequestCount.reset();
            chatDurationSum.reset();
            chatInputTokens.reset();
            chatOutputTokens.reset();
        }
    }

    /**
     * Fills seven slots in the order the telemetry entries are registered in getMetaData: chat
     * count, mean chat duration, chat input tokens, chat output tokens, embedding count, mean
     * embedding duration, embedding tokens. With zero requests the derived slots get
     * Long.MIN_VALUE instead of dividing by zero. For example, 4 chats totalling 1003 give a mean
     * of 250 by integer division.
     */
    @Override
    public void fillTelemetryData(ProbeContext aProbeContext, long[] anUpdatedTelemetryData) {
        long reqCount = chatRequestCount.sumThenReset();
        long durSum = chatDurationSum.sumThenReset();
        long inputSum = chatInputTokens.sumThenReset();
        long outputSum = chatOutputTokens.sumThenReset();

        long embedCount = embeddingRequestCount.sumThenReset();
        long embedDurSum = embeddingDurationSum.sumThenReset();
        long embedTokens = embeddingTokenSum.sumThenReset();

        anUpdatedTelemetryData[0] = reqCount;
        if (reqCount > 0) {
            anUpdatedTelemetryData[1] = durSum / reqCount;
            anUpdatedTelemetryData[2] = inputSum;
            anUpdatedTelemetryData[3] = outputSum;
        } else {
            anUpdatedTelemetryData[1] = Long.MIN_VALUE;
            anUpdatedTelemetryData[2] = Long.MIN_VALUE;
            anUpdatedTelemetryData[3] = Long.MIN_VALUE;
        }
        anUpdatedTelemetryData[4] = embedCount;
        if (embedCount > 0) {
            anUpdatedTelemetryData[5] = embedDurSum / embedCount;
            anUpdatedTelemetryData[6] = embedTokens;
        } else {
            anUpdatedTelemetryData[5] = Long.MIN_VALUE;
            anUpdatedTelemetryData[6] = Long.MIN_VALUE;
        }
    }

    @Override
    public ProbeMetaData getMetaData() {
        // Registers two custom type names, two token payload metrics, three additional data items
        // and seven telemetry entries, whose order fillTelemetryData relies on.
        ProbeMetaData meta = ProbeMetaData.create("AI").payload(true).events(true).telemetry(true);
        meta.customTypeNames(CHAT_TYPE_NAME, EMBEDDING_TYPE_NAME);
        meta.deferredOperations(true);
        meta.async(true);

        meta.addAdditionalPayloadMetric(INPUT_TOKENS_METRIC, PayloadMetricType.TOKENS, "");
        meta.addAdditionalPayloadMetric(OUTPUT_TOKENS_METRIC, PayloadMetricType.TOKENS, "");

        meta.addAdditionalData(INSTRUCTIONS_DATA, AdditionalDataType.MODEL_INSTRUCTIONS);
        meta.addAdditionalData(INPUT_TOKENS_METRIC, AdditionalDataType.INT_COUNT);
        meta.addAdditionalData(OUTPUT_TOKENS_METRIC, AdditionalDataType.INT_COUNT);

        meta.startTelemetryGroup(CHAT_REQUESTS_GROUP, false, false);
        meta.addCustomTelemetry(CHAT_REQUESTS_GROUP, TelemetryAggregation.COUNT, 0, "cr", true);

        meta.startTelemetryGroup(AVERAGE_CHAT_DURATION_GROUP);
        meta.addCustomTelemetry(AVERAGE_CHAT_DURATION_GROUP, TelemetryAggregation.TIME, 0, "cd", true);

        meta.startTelemetryGroup(CHAT_TOKENS_GROUP, true, false);
        meta.addCustomTelemetry(INPUT_TOKENS_METRIC, TelemetryAggregation.COUNT, 0, "ci", true);
        meta.addCustomTelemetry(OUTPUT_TOKENS_METRIC, TelemetryAggregation.COUNT, 0, "co", true);

        meta.startTelemetryGroup(EMBEDDING_REQUESTS_GROUP, false, false);
        meta.addCustomTelemetry(EMBEDDING_REQUESTS_GROUP, TelemetryAggregation.COUNT, 0, "er", true);

        meta.startTelemetryGroup(AVERAGE_EMBEDDING_DURATION_GROUP);
        meta.addCustomTelemetry(AVERAGE_EMBEDDING_DURATION_GROUP, TelemetryAggregation.TIME, 0, "ed", true);

        meta.startTelemetryGroup(EMBEDDING_TOKENS_GROUP, true, false);
        meta.addCustomTelemetry(TOKENS_METRIC, TelemetryAggregation.COUNT, 0, "et", true);
        return meta;
    }

    /**
     * Creates the state on first use per thread. After takeState this returns the child until
     * restoreState runs.
     */
    private RecordingState getState() {
        RecordingState state = threadState.get();
        if (state == null) {
            state = new RecordingState(this);
            threadState.set(state);
        }
        return state;
    }

    /**
     * Per-thread scratch space shared by the begin and end handlers. Each pending field is set by
     * one handler and cleared by its matching end or clear handler.
     */
    static class RecordingState extends ProbeTracking.TrackedState<AiPayload> {
        public List<MessagePart> pendingInput;
        public Object pendingRequest;
        private boolean embeddingPending;
        private List<?> pendingEmbedInputs;
        private List<MessagePart> pendingMessages;
        /**
         * Counts re-entrant chat calls for beginChatCall and the endChatCall* methods, separately
         * from the inherited depth and from nestingLevel.
         */
        private int callDepth;
        private String pendingChatName;
        private Object pendingChatRequest;
        /**
         * Streaming nesting level; nestingStack saves earlier levels so each pop restores the
         * level from before its push.
         */
        private int nestingLevel;
        private ArrayDeque<Integer> nestingStack;
        private EmbeddingRequestBuilder embeddingRequest;
        private ChatRequestBuilder chatRequest;
        private RecordingState childState;

        private RecordingState(ProbeTracking tracking) {
            super(tracking);
        }

        /**
         * Any open inherited depth, streaming nesting or chat call depth counts as pending work
         * for takeState.
         */
        private boolean hasPending() {
            return depth != 0 || nestingLevel != 0 || callDepth != 0;
        }

        /**
         * A single child is made once and reused for every later takeState on this thread.
         */
        private RecordingState childState(ProbeTracking tracking) {
            if (childState == null)
                childState = new RecordingState(tracking);
            return childState;
        }

        /**
         * One builder per thread is rebound through init for each script call; flushEmbedding
         * rebinds it to nulls afterward.
         */
        public ModelRequest embeddingRequest(EmbeddingAdapter adapter, List<?> list, AiPayload payload) {
            if (embeddingRequest == null)
                embeddingRequest = new EmbeddingRequestBuilder();
            embeddingRequest.init(adapter, list, payload);
            return embeddingRequest;
        }

        public ModelRequest chatRequest(ChatAdapter adapter, List<?> messages, AiPayload payload) {
            if (chatRequest == null)
                chatRequest = new ChatRequestBuilder();
            chatRequest.init(adapter, messages, payload);
            return chatRequest;
        }

        private void flushEmbedding() {
            if (embeddingRequest != null)
                embeddingRequest.init(null, null, null);
        }

        private void flushChat() {
            if (chatRequest != null)
                chatRequest.init(null, null, null);
        }
    }

    /**
     * kind and generation are fixed when the payload is made, while name may be replaced by the
     * script's result. The constructor builds the descriptor from the prefixed name and stores the
     * bare description in name: "gpt" gives a descriptor from "CHAT: gpt" and name "gpt".
     */
    public static class AiPayload extends ProbePayload {
        public final int kind;
        public String name;
        private final int generation;

        public AiPayload(String name, int kind, String description, int generation) {
            super(ProbeHandler.getZendeNoDescriptor(name));
            this.kind = kind;
            this.name = description;
            this.generation = generation;
        }

        @Override
        public int getType() {
            return -50;
        }
    }
}
