/*
 * Checks the payment client's token-expiry result against an expiration day written into the
 * shared data store. With no token record the token counts as expired, a day in the future counts
 * as valid, and a day in the past counts as expired again.
 */
package app.zipline;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.data.DataStore;
import app.data.JsonData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenExpiryTest {

    private static void expiresOn(long millis) {
        // The day is written as yyyyMMdd in the US locale and the JVM's default time zone, so only
        // the calendar day reaches the client.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(millis));
        DataStore.getInstance().store("ZipLineUserTokenData", new JsonData("{\"TokenExpiration\":\"" + day + "\"}"), "");
    }

    @Test
    public void tokenIsExpiredOnlyWhenMissingOrPastItsDay() {
        ZipLinePaymentClient client = new ZipLinePaymentClient();
        // This check runs before the test stores any token record.
        assertTrue(client.isTokenExpired());
        // 86,400,000 ms is one day, so each stored day lies two days from today and well clear of
        // a day boundary.
        expiresOn(System.currentTimeMillis() + 2 * 86_400_000L);
        assertFalse(client.isTokenExpired());
        expiresOn(System.currentTimeMillis() - 2 * 86_400_000L);
        assertTrue(client.isTokenExpired());
    }
}
