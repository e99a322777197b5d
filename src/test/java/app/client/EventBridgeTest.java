package app.client;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import org.junit.Test;

public class EventBridgeTest {
    @Test
    public void executeRunsScheduledCallsOnceInOrderAndClearDropsThem() {
        List<String> ran = new ArrayList<>();
        EventBridge.schedule(() -> { ran.add("login"); return Unit.INSTANCE; });
        EventBridge.schedule(() -> { ran.add("biometric"); return Unit.INSTANCE; });
        EventBridge.executeEvents();
        EventBridge.executeEvents();
        assertEquals(List.of("login", "biometric"), ran);

        EventBridge.schedule(() -> { ran.add("dropped"); return Unit.INSTANCE; });
        EventBridge.clearEvents();
        EventBridge.executeEvents();
        assertEquals(2, ran.size());
    }
}
