/*
 * Checks that a forced update is required only when the remote minimum app version is above the
 * installed one. remoteMinimum supplies the minimum as a system property and then runs fetch and
 * activate, so the next check sees it.
 */
package app.updatecheck;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private static final String MIN_VERSION = "firebase.remoteconfig.minAppVersion";

    private static void remoteMinimum(String version) {
        if (version == null) {
            System.clearProperty(MIN_VERSION);
        } else {
            System.setProperty(MIN_VERSION, version);
        }
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        config.fetch(0);
        config.activate();
    }

    /**
     * Clears the minimum after each test so later tests do not see a forced update.
     */
    @After
    public void clearMinimum() {
        remoteMinimum(null);
    }

    @Test
    public void onlyANewerRemoteMinimumThanTheInstalledVersionForcesAnUpdate() {
        // the installed version is the manifest's 1.28.0
        remoteMinimum("1.30.0");
        assertTrue(RemoteConfigKt.isForceUpdateRequired());
        remoteMinimum("1.28.0");
        assertFalse(RemoteConfigKt.isForceUpdateRequired());
        // Versions compare part by part as numbers: 4 is less than 28, so 1.4.9 is older. This
        // holds even though the text 1.4.9 sorts after 1.28.0.
        remoteMinimum("1.4.9");
        assertFalse(RemoteConfigKt.isForceUpdateRequired());
    }
}
