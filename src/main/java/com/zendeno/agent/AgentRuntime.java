/*
 * Gives probe hooks one shared instance through getInstance, which makes thread locals and
 * counters and wraps Flow publishers so that each delivered item also passes through a consumer
 * chosen per subscription. The two factories add nothing beyond ThreadLocal.withInitial and the
 * LongAdder constructor.
 */
package com.zendeno.agent;

import java.util.concurrent.Flow;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Runtime services that probes use from their hooks.
 */
public final class AgentRuntime {
    private static final AgentRuntime INSTANCE = new AgentRuntime();

    public static AgentRuntime getInstance() {
        return INSTANCE;
    }

    public <T> ThreadLocal<T> newThreadLocal(Supplier<T> initial) {
        return ThreadLocal.withInitial(initial);
    }

    public LongAdder newLongAdder() {
        return new LongAdder();
    }

    /**
     * Wraps a Flow.Publisher so that every item its subscribers get is also handed to the consumer
     * that the supplier gives at subscription. A null consumer leaves the subscription alone, and
     * any other result is returned unchanged.
     */
    @SuppressWarnings("unchecked")
    public Object wrapResult(Object result, Supplier<? extends Consumer<Object>> onSubscribe) {
        if (!(result instanceof Flow.Publisher)) {
            return result;
        }
        Flow.Publisher<Object> publisher = (Flow.Publisher<Object>) result;
        // The returned publisher defers all work until subscribe, so onSubscribe is asked once per
        // subscriber and each subscription can get its own consumer, or none.
        return (Flow.Publisher<Object>) subscriber -> {
            Consumer<Object> consumer = onSubscribe.get();
            if (consumer == null) {
                publisher.subscribe(subscriber);
                return;
            }
            publisher.subscribe(new Flow.Subscriber<Object>() {
                @Override
                public void onSubscribe(Flow.Subscription subscription) {
                    // The upstream subscription is passed on untouched, so request and cancel
                    // reach the wrapped publisher directly.
                    subscriber.onSubscribe(subscription);
                }

                @Override
                public void onNext(Object item) {
                    // The consumer sees each item before the downstream subscriber does; if it
                    // throws, the exception leaves onNext and the item is not delivered.
                    consumer.accept(item);
                    subscriber.onNext(item);
                }

                @Override
                public void onError(Throwable throwable) {
                    subscriber.onError(throwable);
                }

                @Override
                public void onComplete() {
                    subscriber.onComplete();
                }
            });
        };
    }
}
