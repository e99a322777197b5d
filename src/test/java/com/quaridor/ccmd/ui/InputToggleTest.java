/*
 * Opens pages holding Toggle or InputText elements and drives them as a user would. It clicks,
 * focuses and sets text, replaces the whole text at once, and sends composing text through an
 * input connection. After each step it idles the main looper for 500 ms so posted and delayed work
 * runs. It then checks the text, the checked state, DataStore values and other elements on the
 * page. Format masks come from static settings that must be loaded before the page is built.
 */
package com.quaridor.ccmd.ui;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.data.DataStore;
import app.data.JsonData;
import app.error2.SecureEditText;
import com.quaridor.ccmd.data.tools.DataUtilKotlin;

/** Toggle and InputText elements turn user input into state and actions. */
@RunWith(RobolectricTestRunner.class)
public class InputToggleTest {

    @After
    public void close() {
        Pages.closeAll();
    }

    @Test
    public void toggleClickFlipsItAndRunsItsActions() {
        // The toggle's only action writes "yes" under Draft.toggled. Reading it back shows that
        // the click ran the element's actions.
        CcmdActivity activity = Pages.open("{'type':'Toggle','name':'tg','actions':[{'cmd':'SetData','key':'Draft.toggled','value':'yes'}]}");
        SwitchCompat toggle = Pages.first(activity.pageRoot, SwitchCompat.class);
        toggle.performClick();
        // Advancing the main looper clock by 500 ms runs delayed work from the click, not only
        // work posted for now.
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertEquals(true, toggle.isChecked());
        assertEquals("yes", DataStore.getInstance().getValue("Draft.toggled"));
    }

    @Test
    public void typedTextRunsChangeActionsAndFollowsTheMask() {
        // The mask PLATE is defined as "AA-##" here, before the page opens, so the field's format
        // can resolve it when built. Typing "ab12" is then expected to become "ab-12": the letters
        // fill "AA", the dash is inserted, and "12" fills "##".
        DataUtilKotlin.Companion.loadStaticSettings(new JsonData("{\"settings\":{\"formats\":{\"PLATE\":\"AA-##\"}}}"));
        // The InputText's changeActions set the value of the label "title" to "changed". Finding a
        // view with that text shows that the change actions ran.
        CcmdActivity activity = Pages.open("{'type':'Label','name':'title','value':'Hello'},"
                + "{'type':'InputText','name':'in','format':'PLATE','changeActions':[{'cmd':'Set','target':'title','property':'value','value':'changed'}]}");
        SecureEditText input = Pages.first(activity.pageRoot, SecureEditText.class);
        input.requestFocus(); // the field listens for typing once focused
        input.setText("ab12");
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertEquals("ab-12", input.getText().toString());
        assertNotNull(Pages.text(activity.pageRoot, "changed"));
    }

    /** PASSWORD and EMAIL name input kinds, not masks: what is typed stays. */
    @Test
    public void signInFieldsKeepTheTextAsTyped() {
        CcmdActivity activity = Pages.open("{'type':'InputText','name':'EmailAddressInput','format':'EMAIL'},"
                + "{'type':'InputText','name':'PasswordInput','format':'PASSWORD'}");
        // Pages.all walks the views depth first in child order, so index 0 is the email field and
        // index 1 is the password field.
        List<SecureEditText> fields = Pages.all(activity.pageRoot, SecureEditText.class, new ArrayList<>());
        String[] typed = {"ann@example.com", "s3cret"};
        for (int i = 0; i < 2; i++) {
            fields.get(i).requestFocus();
            fields.get(i).setText(typed[i]);
            // Idling after each entry gives any formatting a chance to run before the text is
            // compared with what was typed.
            ShadowLooper.idleMainLooper(500, MILLISECONDS);
            assertEquals(typed[i], fields.get(i).getText().toString());
        }
    }

    /** A sensitive field drops a pasted replacement, also once the page has set its text. */
    @Test
    public void sensitiveFieldDropsAPastedReplacement() {
        CcmdActivity activity = Pages.open("{'type':'InputText','name':'pin','sensitive':true}");
        SecureEditText input = Pages.first(activity.pageRoot, SecureEditText.class);
        input.requestFocus();
        // The page sets "1234" first. The replace below then swaps all four characters in one
        // edit, as a paste would, and the test expects the field to end up empty.
        input.setText("1234");
        input.getText().replace(0, 4, "9999");
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertEquals("", input.getText().toString());
    }

    /** A sensitive field with text takes a character typed through the keyboard. */
    @Test
    public void sensitiveFieldTakesATypedCharacter() {
        CcmdActivity activity = Pages.open("{'type':'InputText','name':'pin','sensitive':true}");
        SecureEditText input = Pages.first(activity.pageRoot, SecureEditText.class);
        input.requestFocus();
        input.setText("12");
        // The cursor is put after "12" so the composing "3" is added at the end. A
        // newCursorPosition of 1 leaves the cursor after it, giving "123".
        input.setSelection(2);
        // Going through onCreateInputConnection delivers the character as keyboard input rather
        // than as a direct change to the Editable.
        input.onCreateInputConnection(new EditorInfo()).setComposingText("3", 1);
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertEquals("123", input.getText().toString());
    }
}
