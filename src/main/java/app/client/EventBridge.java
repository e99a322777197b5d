package app.client;

import java.util.ArrayList;
import java.util.List;

import app.functions.ResultSupplier;

/**
 * Calls put off until a request has gone through: login and signup schedule theirs, ConfigFetcher
 * runs them (executeEvents) and logout drops them (clearEvents).
 */
public class EventBridge {
    private static final List<ResultSupplier> events = new ArrayList<>();

    public static synchronized void schedule(ResultSupplier event) {
        events.add(event);
    }

    /**
     * Runs the scheduled calls in the order they were scheduled, each once.
     */
    public static void executeEvents() {
        List<ResultSupplier> due;
        synchronized (EventBridge.class) {
            due = new ArrayList<>(events);
            events.clear();
        }
        for (ResultSupplier event : due) {
            event.invoke();
        }
    }

    public static synchronized void clearEvents() {
        events.clear();
    }
}
