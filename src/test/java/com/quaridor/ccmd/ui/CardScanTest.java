/*
 * Each test opens a page whose input fields carry the names the scan results fill, runs the scan
 * command, and takes the started intent from the activity's shadow. It then feeds a result back
 * with receiveResult, as if the scanner had returned, and reads the fields by tag.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.JsonData;
import com.google.android.gms.vision.barcode.Barcode;
import com.quaridor.ccmd.core.tools.barcode.BarcodeCaptureActivity;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

/** SCANPAYMENTCARD opens card.io, SCANLOYALTYCARD the barcode reader; their results fill the card fields. */
@RunWith(RobolectricTestRunner.class)
public class CardScanTest {
    @After
    public void close() {
        Pages.closeAll();
    }

    @Test
    public void scannedCardFillsNumberAndExpiry() {
        CcmdActivity activity = Pages.open("{'type':'InputText','name':'CardNumberInput'},"
                + "{'type':'InputText','name':'ExpirationMonthInput'},{'type':'InputText','name':'ExpirationYearInput'}");
        Actions.run(activity, "{'cmd':'SCANPAYMENTCARD'}", new JsonData());
        // getNextStartedActivityForResult holds the intent the command passed to
        // startActivityForResult.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        // A card with expiry month 7 and year 2030; the other three constructor arguments are
        // null.
        Intent result = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard("4111111111111111", 7, 2030, null, null, null));
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result);
        assertEquals("4111111111111111", text(activity, "CardNumberInput"));
        // The month is written without a leading zero.
        assertEquals("7", text(activity, "ExpirationMonthInput"));
        assertEquals("2030", text(activity, "ExpirationYearInput"));
    }

    @Test
    public void scannedBarcodeFillsTheCardNumber() {
        CcmdActivity activity = Pages.open("{'type':'InputText','name':'CardNumberInput'}");
        Actions.run(activity, "{'cmd':'SCANLOYALTYCARD'}", new JsonData());
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
        Barcode barcode = new Barcode();
        barcode.displayValue = "6001234";
        // The barcode arrives with RESULT_CANCELED and still fills the field, so the result
        // handling reads the Barcode extra whatever the result code.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, new Intent().putExtra("Barcode", barcode));
        assertEquals("6001234", text(activity, "CardNumberInput"));
    }

    private static String text(CcmdActivity activity, String tag) {
        // Looks the view up by its tag, the element name, and returns its text.
        return ((TextView) activity.findViewByTag(tag)).getText().toString();
    }
}
