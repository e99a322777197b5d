/*
 * Static helpers for login state in DataStore: saveLoginForm copies the email and one password
 * into a temporary secure entry and records the last user. resetBiometricPreference clears the
 * saved form and the biometric flag, and isBiometricAvailable reads the ApiClient status.
 */
package app.api;

import com.quaridor.ccmd.ui.ApiClient;

import app.data.DataStore;
import app.data.JsonData;

public class LoginDataHelper {
    public LoginDataHelper() {
    }

    public static void resetBiometricPreference() {
        DataStore.getInstance().store("Internal_Login_FormData", (JsonData)null, "secure");
        DataStore.getInstance().putSystemBool("biometricAuthenticationEnabled", false);
    }

    public static void saveLoginForm(JsonData data) {
        JsonData loginFormData = new JsonData();
        loginFormData.putString("EmailAddressInput", data.getStringOrEmpty("EmailAddressInput"));
        // PasswordInput wins over PasswordInputSignup and either is saved as PasswordInput; with
        // neither, only the email is stored.
        if (data.hasKey("PasswordInput")) {
            loginFormData.putString("PasswordInput", data.getStringOrEmpty("PasswordInput"));
        } else if (data.hasKey("PasswordInputSignup")) {
            loginFormData.putString("PasswordInput", data.getStringOrEmpty("PasswordInputSignup"));
        }

        DataStore.getInstance().store("Internal_Login_FormData_TEMP", loginFormData, "secure");
        DataStore.getInstance().putSystemString("lastLoggedInUser", data.getStringOrEmpty("EmailAddressInput"));
    }

    public static boolean isBiometricAvailable() {
        boolean bioAvailable = false;

        try {
            // Available unless the status equals one of the two disabled values, ignoring case; a
            // thrown BiometricCheckException leaves the result false.
            bioAvailable = !ApiClient.getInstance().getBiometricAuthStatus().equalsIgnoreCase("biometricAuthenticationFeatureTurnedOff") && !ApiClient.getInstance().getBiometricAuthStatus().equalsIgnoreCase("biometricAuthenticationPlatformNotReady");
        } catch (BiometricCheckException e) {
        }

        return bioAvailable;
    }
}
