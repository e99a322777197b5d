package app.client;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Calls put off until a request has gone through: login and signup schedule theirs, ConfigFetcher
 * runs them (executeEvents) and logout drops them (clearEvents).
 */
public class EventBridge {
    private static final List<Function0<Unit>> events = new ArrayList<>();

    public static synchronized void schedule(Function0<Unit> event) {
        events.add(event);
    }

    /**
     * Runs the scheduled calls in the order they were scheduled, each once.
     */
    public static void executeEvents() {
        List<Function0<Unit>> due;
        synchronized (EventBridge.class) {
            due = new ArrayList<>(events);
            events.clear();
        }
        for (Function0<Unit> event : due) {
            event.invoke();
        }
    }

    public static synchronized void clearEvents() {
        events.clear();
    }
}
