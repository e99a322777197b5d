package app.action;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;

import androidx.fragment.app.FragmentActivity;

import com.quaridor.scriveneroil.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DatePickerFragmentTest {

    @Test
    public void customPickerShowsPatternFieldsAndReportsChosenDate() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setPickerType("MM/yyyy");
        fragment.setYear(2024);
        fragment.setMonth(1);
        fragment.setDay(15);
        int[] chosen = new int[3];
        fragment.setOnDateSetListener((view, y, m, d) -> { chosen[0] = y; chosen[1] = m; chosen[2] = d; });
        fragment.show(activity.getSupportFragmentManager(), "DatePicker");
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        NumberPicker month = dialog.findViewById(R.id.picker_month);
        assertEquals(View.GONE, dialog.findViewById(R.id.picker_day).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.picker_year).getVisibility());
        assertEquals("Feb", month.getDisplayedValues()[month.getValue()]);

        month.setValue(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2024, chosen[0]);
        assertEquals(2, chosen[1]);
        assertEquals(15, chosen[2]);
    }
}
