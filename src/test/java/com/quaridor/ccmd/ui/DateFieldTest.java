/*
 * Each test opens a page with one DatePicker element and clicks its field, which shows the dialog
 * fragment tagged DatePicker. It then works the dialog's NumberPicker columns, confirms with the
 * positive button, and checks the text written back into the field. The format decides which
 * columns show and how the result is written.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.quaridor.scriveneroil.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.error2.SecureEditText;

/** A DatePicker field opens DatePatternPicker's dialog on click and takes the chosen date. */
@RunWith(RobolectricTestRunner.class)
public class DateFieldTest {

    @After
    public void close() {
        Pages.closeAll();
    }

    @Test
    public void partialPatternPickerShowsItsFieldsAndWritesTheChosenDate() {
        CcmdActivity activity = Pages.open("{'type':'DatePicker','name':'dp','format':'MM/yyyy','value':'02/2024'}");
        SecureEditText field = Pages.first(activity.pageRoot, SecureEditText.class);
        field.performClick();
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DatePicker")).getDialog();
        NumberPicker month = dialog.findViewById(R.id.picker_month);
        // MM/yyyy has no day, so the day column is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.picker_day).getVisibility());
        // The month column shows short names, so the preset 02 appears as Feb.
        assertEquals("Feb", month.getDisplayedValues()[month.getValue()]);
        // Setting the value to 2 selects March, written back as 03.
        month.setValue(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("03/2024", field.getText().toString());
    }

    /** A day preset past the preset month's end (no month scrolled) is cut to that month's last day. */
    @Test
    public void presetDayIsBoundToThePresetMonth() {
        CcmdActivity activity = Pages.open("{'type':'DatePicker','name':'dp','format':'MM/dd','value':'04/31'}");
        SecureEditText field = Pages.first(activity.pageRoot, SecureEditText.class);
        field.performClick();
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DatePicker")).getDialog();
        // April has 30 days, so the day column stops at 30 even though 31 was preset.
        assertEquals(30, ((NumberPicker) dialog.findViewById(R.id.picker_day)).getMaxValue());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming without any change writes the shortened day.
        assertEquals("04/30", field.getText().toString());
    }
}
