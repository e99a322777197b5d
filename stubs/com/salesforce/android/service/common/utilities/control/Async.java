// Stand-in for Salesforce Service SDK's Async (service-common): an operation that already has its result or error;
// each handler added is called with it on the main looper, completion handlers after a result.
package com.salesforce.android.service.common.utilities.control;

import android.os.Handler;
import android.os.Looper;

public class Async<T> {
    public interface ResultHandler<T> {
        void handleResult(Async<?> operation, T result);
    }

    public interface ErrorHandler {
        void handleError(Async<?> operation, Throwable throwable);
    }

    public interface CompletionHandler {
        void handleComplete(Async<?> operation);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final T result;
    private final Throwable error;

    private Async(T result, Throwable error) {
        this.result = result;
        this.error = error;
    }

    public static <T> Async<T> completed(T result) {
        return new Async<>(result, null);
    }

    public static <T> Async<T> failed(Throwable error) {
        return new Async<>(null, error);
    }

    public Async<T> onResult(final ResultHandler<T> handler) {
        if (error == null) {
            mainHandler.post(() -> handler.handleResult(this, result));
        }
        return this;
    }

    public Async<T> onError(final ErrorHandler handler) {
        if (error != null) {
            mainHandler.post(() -> handler.handleError(this, error));
        }
        return this;
    }

    public Async<T> onComplete(final CompletionHandler handler) {
        if (error == null) {
            mainHandler.post(() -> handler.handleComplete(this));
        }
        return this;
    }
}
