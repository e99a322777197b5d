package broadcast;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocalBroadcastTest {
    private int received;

    @Test
    public void registeredReceiverGetsItsActionUntilUnregistered() {
        Context context = RuntimeEnvironment.getApplication();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received++;
            }
        };
        LocalBroadcast.getInstance(context).register(receiver, new IntentFilter("com.quaridor.ccmd.data.action.DATA_CHANGED"));
        LocalBroadcast.getInstance(context).sendBroadcast(new Intent("com.quaridor.ccmd.data.action.DATA_CHANGED"));
        LocalBroadcast.getInstance(context).sendBroadcast(new Intent("com.quaridor.ccmd.data.action.FETCH_CONTENT_FINISHED"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, received);

        LocalBroadcast.getInstance(context).unregister(receiver);
        LocalBroadcast.getInstance(context).sendBroadcast(new Intent("com.quaridor.ccmd.data.action.DATA_CHANGED"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, received);
    }
}
