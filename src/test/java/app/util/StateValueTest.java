package app.util;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateValueTest {

    @Test
    public void contentTextMapsToViewVisibilityAndReadsBack() {
        assertEquals(View.VISIBLE, new StateValue("Visible").toViewVisibility());
        assertEquals(View.INVISIBLE, new StateValue(false).toViewVisibility());
        assertEquals(View.GONE, new StateValue("collapsed").toViewVisibility());
        assertEquals(StateValue.Visibility.HIDDEN, new StateValue("false").state());
        assertEquals(StateValue.Visibility.VISIBLE, new StateValue("unknown").state());
        // serialize writes toString and load reads it back
        assertEquals(StateValue.Visibility.COLLAPSED,
                new StateValue(new StateValue("gone").toString()).state());
    }
}
