/*
 * Drives LangChain4j's ChatModel, StreamingChatModel and EmbeddingModel entry points with three
 * local models, so every call form runs without a network. The first argument picks the form; the
 * tools form calls main again for each chat form with a second argument, which switches the
 * request to a five-message conversation with a tool call and its result. answer turns any request
 * into a reply whose text and input token count are the message count and whose output token count
 * is 5. The streaming forms wait on a latch for their callbacks, so main returns only after the
 * reply arrived.
 */
package example.apps;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ImageContent;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.TextContent;
import dev.langchain4j.data.message.ToolExecutionResultMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.request.ChatRequestParameters;
import dev.langchain4j.model.chat.response.ChatModelStreamingEvent;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.chat.response.CompleteResponse;
import dev.langchain4j.model.chat.response.PartialResponse;
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.embedding.request.EmbeddingInput;
import dev.langchain4j.model.embedding.request.EmbeddingRequest;
import dev.langchain4j.model.embedding.response.EmbeddingResponse;
import dev.langchain4j.model.output.Response;
import dev.langchain4j.model.output.TokenUsage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Flow;
import java.util.concurrent.SubmissionPublisher;

/**
 * A LangChain4j application with its own models that answer from their input. The first
 * argument picks the calls: chat, async, streaming, reactive, embed, named, tools or cancel; a
 * second argument has the chat forms send a conversation that used a tool.
 */
public class LangChain4jApp {
    public static void main(String[] args) throws Exception {
        // Two messages by default, five with a second argument; the last user message there
        // carries an image alongside its text.
        ChatRequest request = args.length > 1
                ? ChatRequest.builder().messages(SystemMessage.from("use tools"), UserMessage.from("weather in Oslo"),
                        AiMessage.from(ToolExecutionRequest.builder().id("1").name("weather").arguments("{}").build()),
                        ToolExecutionResultMessage.from("1", "weather", "sunny and mild"),
                        UserMessage.from(TextContent.from("thanks a lot"), ImageContent.from("https://example.com/oslo.png"))).build()
                : ChatRequest.builder().messages(SystemMessage.from("be brief"), UserMessage.from("hello")).build();
        switch (args[0]) {
            case "tools":
                // Four recursive runs, each with two arguments, so each builds the tool
                // conversation; the second element only selects the request, so the recursion goes
                // one level deep.
                for (String form : List.of("chat", "async", "streaming", "reactive")) {
                    main(new String[] { form, "tools" });
                }
                break;
            case "cancel":
                // This future is never completed, so only a cancellation can end it.
                CompletableFuture<ChatResponse> modelFuture = new CompletableFuture<>();
                new EchoChatModel() {
                    @Override
                    public CompletableFuture<ChatResponse> doChatAsync(ChatRequest chatRequest) {
                        return modelFuture;
                    }
                }.chatAsync(request).cancel(true);
                System.err.println("model future cancelled=" + modelFuture.isCancelled());
                break;
            case "chat":
                // chat reaches the overridden doChat through the interface, which answers with
                // "echo 2".
                new EchoChatModel().chat(request);
                break;
            case "async":
                new EchoChatModel().chatAsync(request).get();
                break;
            case "named":
                new EchoChatModel().chat(request);
                // A one-message request; the named test expects no payload for this call.
                new EchoChatModel().chat(ChatRequest.builder().messages(UserMessage.from("a secret")).build());
                break;
            case "streaming":
                // doChat answers on its own thread, so the latch keeps main from returning before
                // a callback ends the call; onError counts down too, so a failure does not hang
                // main.
                CountDownLatch done = new CountDownLatch(1);
                List<String> calls = new ArrayList<>();
                new EchoStreamingModel().chat(request, new StreamingChatResponseHandler() {
                    @Override
                    public void onPartialResponse(String partialResponse) {
                        calls.add("partial " + partialResponse);
                    }

                    @Override
                    public void onCompleteResponse(ChatResponse response) {
                        calls.add("complete " + response.aiMessage().text());
                        done.countDown();
                    }

                    @Override
                    public void onError(Throwable error) {
                        done.countDown();
                    }
                });
                done.await();
                System.err.println("handler got " + calls);
                break;
            case "reactive":
                CountDownLatch completed = new CountDownLatch(1);
                List<String> events = new ArrayList<>();
                new EchoStreamingModel().chat(request).subscribe(new Flow.Subscriber<ChatModelStreamingEvent>() {
                    @Override
                    public void onSubscribe(Flow.Subscription subscription) {
                        // Unbounded demand, so both events are delivered without further requests.
                        subscription.request(Long.MAX_VALUE);
                    }

                    @Override
                    public void onNext(ChatModelStreamingEvent item) {
                        events.add(item.getClass().getSimpleName());
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        completed.countDown();
                    }

                    @Override
                    public void onComplete() {
                        completed.countDown();
                    }
                });
                // Released by onComplete, which follows the publisher's close(), or by onError.
                completed.await();
                System.err.println("subscriber got " + events);
                break;
            default:
                // Reached for "embed" and for any other first argument. Five calls: embed of a
                // string, of a segment, embedAll of two segments, and embed and embedAsync of the
                // same request.
                EmbeddingModel model = new CountingEmbeddingModel();
                model.embed("one");
                model.embed(TextSegment.from("two"));
                model.embedAll(List.of(TextSegment.from("three"), TextSegment.from("four")));
                EmbeddingRequest embeddingRequest = EmbeddingRequest.builder().inputs(List.of(EmbeddingInput.from("five"))).build();
                model.embed(embeddingRequest);
                model.embedAsync(embeddingRequest).get();
        }
    }

    static ChatResponse answer(ChatRequest request) {
        // Worked: the default request gives "echo 2" with 2 input and 5 output tokens; the tool
        // conversation gives "echo 5" with 5 input tokens.
        int messages = request.messages().size();
        return ChatResponse.builder().aiMessage(AiMessage.from("echo " + messages)).tokenUsage(new TokenUsage(messages, 5)).build();
    }

    static class EchoChatModel implements ChatModel {
        @Override
        public ChatResponse doChat(ChatRequest request) {
            return answer(request);
        }

        @Override
        public CompletableFuture<ChatResponse> doChatAsync(ChatRequest request) {
            // Answers on the common pool; the future completes with the same reply doChat gives.
            return CompletableFuture.supplyAsync(() -> answer(request));
        }

        @Override
        public ChatRequestParameters defaultRequestParameters() {
            return ChatRequestParameters.builder().modelName("echo-chat").build();
        }
    }

    static class EchoStreamingModel implements StreamingChatModel {
        @Override
        public void doChat(ChatRequest request, StreamingChatResponseHandler handler) {
            // Calls back from a new thread after doChat returned: the partial text "ec" first,
            // then the complete reply.
            new Thread(() -> {
                handler.onPartialResponse("ec");
                handler.onCompleteResponse(answer(request));
            }).start();
        }

        @Override
        public Flow.Publisher<ChatModelStreamingEvent> doChat(ChatRequest request) {
            SubmissionPublisher<ChatModelStreamingEvent> publisher = new SubmissionPublisher<>();
            new Thread(() -> {
                // A SubmissionPublisher does not keep items for subscribers that join later, so
                // this pause lets the caller subscribe before the first submit.
                Client.sleep(100);
                publisher.submit(new PartialResponse("ec"));
                publisher.submit(new CompleteResponse(answer(request)));
                // close() signals onComplete to the subscriber after the items already submitted.
                publisher.close();
            }).start();
            return publisher;
        }

        @Override
        public ChatRequestParameters defaultRequestParameters() {
            return ChatRequestParameters.builder().modelName("echo-stream").build();
        }
    }

    /**
     * Embeds each segment as a single float, its text length, and counts that same length as its
     * tokens.
     */
    static class CountingEmbeddingModel implements EmbeddingModel {
        @Override
        public Response<List<Embedding>> embedAll(List<TextSegment> segments) {
            List<Embedding> embeddings = new ArrayList<>();
            int tokens = 0;
            for (TextSegment segment : segments) {
                embeddings.add(Embedding.from(new float[] { segment.text().length() }));
                tokens += segment.text().length();
            }
            // Worked: "three" and "four" give embeddings of 5 and 4 and a token usage of 9.
            return Response.from(embeddings, new TokenUsage(tokens));
        }

        @Override
        public CompletableFuture<EmbeddingResponse> doEmbedAsync(EmbeddingRequest request) {
            // Runs doEmbed, inherited from the interface, at once and returns an already completed
            // future, so embedAsync gives the same result as embed without another thread.
            return CompletableFuture.completedFuture(doEmbed(request));
        }

        @Override
        public String modelName() {
            // The name the agent prints for these calls, as in "Embedding: counting-embed".
            return "counting-embed";
        }
    }
}
