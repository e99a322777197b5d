package app.api;

import static org.junit.Assert.assertEquals;

import app.data.JsonData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start runs MemberRequests.init, which fills the maps request bodies are renamed with. */
@RunWith(RobolectricTestRunner.class)
public class MemberRequestsInitTest {

    @Test
    public void startFillsTheFormToBodyFieldMaps() {
        JsonData form = new JsonData("{\"EmailAddressInput\":\"member@example.com\",\"PasswordInput\":\"Secret123\",\"RememberMe\":true}");
        assertEquals("{\"userId\":\"member@example.com\",\"password\":\"Secret123\"}", form.renameKeys(MemberRequests.loginParamMap).toString());
        assertEquals("{\"userId\":\"member@example.com\"}", form.renameKeys(MemberRequests.SECURITY_CODE_FIELDS).toString());
    }
}
