/*
 * Drives Spring AI chat and embedding code along one of three paths chosen by the first argument:
 * building observation contexts by hand, calling the Bedrock Titan and Cohere embedding models,
 * or, for any other value, calling a PostgresML embedding model. The nested API subclasses and the
 * JdbcTemplate subclass override the embedding and query methods and answer from their input. Each
 * embedding they return is therefore a one-element vector holding a text's length.
 */
package example.apps;

import org.springframework.ai.bedrock.cohere.BedrockCohereEmbeddingModel;
import org.springframework.ai.bedrock.cohere.api.CohereEmbeddingBedrockApi;
import org.springframework.ai.bedrock.titan.BedrockTitanEmbeddingModel;
import org.springframework.ai.bedrock.titan.api.TitanEmbeddingBedrockApi;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.SystemMessage;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.ai.chat.metadata.ChatResponseMetadata;
import org.springframework.ai.chat.metadata.DefaultUsage;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.ai.chat.observation.ChatModelObservationContext;
import org.springframework.ai.chat.prompt.ChatOptions;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.embedding.Embedding;
import org.springframework.ai.embedding.EmbeddingOptions;
import org.springframework.ai.embedding.EmbeddingRequest;
import org.springframework.ai.embedding.EmbeddingResponse;
import org.springframework.ai.embedding.EmbeddingResponseMetadata;
import org.springframework.ai.embedding.observation.EmbeddingModelObservationContext;
import org.springframework.ai.postgresml.PostgresMlEmbeddingModel;
import org.springframework.ai.postgresml.PostgresMlEmbeddingOptions;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

import io.micrometer.observation.ObservationRegistry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A Spring AI application. Amazon Bedrock and PostgresML can't be had, so its embedding APIs and
 * its JdbcTemplate answer from their input. The first argument picks the calls: observed, bedrock
 * or postgres.
 */
public class SpringAiApp {
    public static void main(String[] args) {
        // This two-text request, for model spring-embed, is shared by the observed path and the
        // first postgres call.
        EmbeddingRequest request = new EmbeddingRequest(List.of("alpha", "beta"), EmbeddingOptions.builder().model("spring-embed").build());
        // With no arguments, reading args[0] throws ArrayIndexOutOfBoundsException before any path
        // runs.
        switch (args[0]) {
            case "observed":
                // What a Spring AI chat and embedding model does around its call.
                Prompt prompt = new Prompt(List.of(new SystemMessage("be brief"), new UserMessage("hello")), ChatOptions.builder().model("spring-chat").build());
                ChatModelObservationContext chat = ChatModelObservationContext.builder().prompt(prompt).provider("test").build();
                // The response is set only after the context is built, as it is once a model call
                // returns; the usage counts are 4 and 6.
                chat.setResponse(new ChatResponse(List.of(new Generation(new AssistantMessage("hi"))),
                        ChatResponseMetadata.builder().usage(new DefaultUsage(4, 6)).build()));
                EmbeddingModelObservationContext embedding = EmbeddingModelObservationContext.builder().embeddingRequest(request).provider("test").build();
                // One vector at index 0, with metadata naming spring-embed and usage counts of 7
                // and 0.
                embedding.setResponse(new EmbeddingResponse(List.of(new Embedding(new float[] { 1 }, 0)), new EmbeddingResponseMetadata("spring-embed", new DefaultUsage(7, 0))));
                break;
            case "bedrock":
                // Both requests carry null options; Titan is given a no-op observation registry,
                // while Cohere uses its one-argument constructor.
                new BedrockTitanEmbeddingModel(new TitanApi(), ObservationRegistry.NOOP).call(new EmbeddingRequest(List.of("titan text"), null));
                new BedrockCohereEmbeddingModel(new CohereApi()).call(new EmbeddingRequest(List.of("cohere text"), null));
                break;
            // Covers postgres and any other value of the first argument.
            default:
                PostgresMlEmbeddingModel model = new PostgresMlEmbeddingModel(new AnsweringJdbcTemplate());
                model.call(request);
                // Unlike the first call, this request carries PostgresML options that set a
                // transformer.
                model.call(new EmbeddingRequest(List.of("delta"), PostgresMlEmbeddingOptions.builder().transformer("BAAI/bge-small").build()));
                // embed takes a single text rather than an EmbeddingRequest.
                model.embed("gamma");
        }
    }

    static class TitanApi extends TitanEmbeddingBedrockApi {
        TitanApi() {
            // Passes the model id, the region and a one-second timeout.
            super("amazon.titan-embed-text-v1", "us-east-1", Duration.ofSeconds(1));
        }

        @Override
        public TitanEmbeddingResponse embedding(TitanEmbeddingRequest request) {
            // The text's length fills both the vector and the next argument: titan text has 10
            // characters, so the vector is {10}.
            return new TitanEmbeddingResponse(new float[] { request.inputText().length() }, request.inputText().length(), 1, 0, null, null, null);
        }
    }

    static class CohereApi extends CohereEmbeddingBedrockApi {
        CohereApi() {
            super("cohere.embed-english-v3", "us-east-1");
        }

        @Override
        public CohereEmbeddingResponse embedding(CohereEmbeddingRequest request) {
            List<float[]> embeddings = new ArrayList<>();
            // One vector per text, kept in input order: cohere text has 11 characters and gives
            // {11}.
            for (String text : request.texts()) {
                embeddings.add(new float[] { text.length() });
            }
            // The texts go back beside the vectors, so each vector lines up with the text it came
            // from.
            return new CohereEmbeddingResponse("1", embeddings, request.texts(), "embeddings_floats", null);
        }
    }

    static class AnsweringJdbcTemplate extends JdbcTemplate {
        @Override
        @SuppressWarnings("unchecked")
        public <T> T queryForObject(String sql, RowMapper<T> rowMapper, Object... args) {
            // Any single-object query is answered with a vector holding the length of args[0] as a
            // string, so a first argument of gamma gives {5}.
            return (T) new float[] { args[0].toString().length() };
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T query(PreparedStatementCreator creator, ResultSetExtractor<T> extractor) {
            // Every prepared-statement query returns an empty embedding list and never consults
            // the extractor; the unchecked cast works only if the caller expects a list.
            return (T) new ArrayList<Embedding>();
        }
    }
}
