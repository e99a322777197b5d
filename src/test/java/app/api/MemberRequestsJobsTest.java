package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.PreferenceManager;

import app.data.ApiResponse;
import app.data.DataStore;
import app.data.JsonData;
import app.data.OfferResponseManipulator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MemberRequestsJobsTest {

    /** The app's start runs MemberRequests.init, which fills the maps request bodies are renamed with. */
    @Test
    public void startFillsTheFormToBodyFieldMaps() {
        JsonData form = new JsonData("{\"EmailAddressInput\":\"member@example.com\",\"PasswordInput\":\"Secret123\",\"RememberMe\":true}");
        assertEquals("{\"userId\":\"member@example.com\",\"password\":\"Secret123\"}", form.renameKeys(MemberRequests.loginParamMap).toString());
        assertEquals("{\"userId\":\"member@example.com\"}", form.renameKeys(MemberRequests.SECURITY_CODE_FIELDS).toString());
    }

    /** A saved opt-in marks the cached details of that offer alone. */
    @Test
    public void frictionOptInMarksOnlyTheMatchingOfferDetails() {
        DataStore.getInstance().store("OfferDetailA", new ApiResponse("{\"offerDetails\":{\"id\":\"A1\"}}"), "no");
        DataStore.getInstance().store("OfferDetailB", new ApiResponse("{\"offerDetails\":{\"id\":\"B2\"}}"), "no");
        OfferResponseManipulator.applyFrictionOptIn("a1");
        assertEquals("optIn", DataStore.getInstance().getValue("OfferDetailA.offerDetails.frictionOfferStatus"));
        assertEquals("", DataStore.getInstance().getValue("OfferDetailB.offerDetails.frictionOfferStatus"));
    }

    /** The content call has an auth type, which ConfigFetcher refuses while its names are hidden: nothing is stored. */
    @Test
    public void refusedProjectRefreshStoresNothing() {
        assertFalse(MemberRequests.getInstance().updateProjectData().isValid());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("projectData"));
    }
}
