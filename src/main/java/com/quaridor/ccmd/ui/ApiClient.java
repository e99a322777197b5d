package com.quaridor.ccmd.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import app.data.DataStore;

/**
 * Device helper of the actions that hand over to another app (dialer, share sheet, maps, mail,
 * browser, settings screens) and the biometric status the fingerprint login reads. Each opener
 * answers whether an app took the intent. CcmdActivity.onCreate sets the activity.
 */
public class ApiClient {
    private static ApiClient instance;
    private Activity activity;

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    private boolean start(Intent intent) {
        if (activity == null) {
            return false;
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** DIALPHONE: calls the number (the CALL_PHONE permission was granted before). */
    public boolean callPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        }
        return start(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
    }

    /** SHARE: offers the subject and message to the apps that share text. */
    public boolean sendMessage(String subject, String message) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.putExtra(Intent.EXTRA_TEXT, message);
        return start(Intent.createChooser(send, subject));
    }

    /** OPENDIRECTIONS: shows the way to the target address in a maps app. */
    public boolean openDirections(String target) {
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + Uri.encode(target))));
    }

    /** SENDSUPPORTEMAIL: opens a mail to the target address. */
    public boolean sendSupportEmail(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        return start(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
    }

    /** OPENURL: opens the target in the browser. */
    public boolean openUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public boolean openAppSettings() {
        if (activity == null) {
            return false;
        }
        return start(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null)));
    }

    public boolean openNotificationSettings() {
        if (activity == null) {
            return false;
        }
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        return start(intent);
    }

    public boolean openLocationSettings() {
        return start(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * "biometricAuthenticationPlatformNotReady" without a fingerprint reader,
     * "biometricAuthenticationFeatureTurnedOff" when no fingerprint is enrolled, otherwise
     * "allInfoAvailable" when a login is stored for the fingerprint login (Internal_Login_FormData)
     * and "loginInfoNotPersisted" when not.
     */
    public String getBiometricAuthStatus() {
        FingerprintManager fingerprints = activity == null ? null : (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        if (fingerprints == null || !fingerprints.isHardwareDetected()) {
            return "biometricAuthenticationPlatformNotReady";
        }
        if (!fingerprints.hasEnrolledFingerprints()) {
            return "biometricAuthenticationFeatureTurnedOff";
        }
        return DataStore.getInstance().getData("Internal_Login_FormData") != null ? "allInfoAvailable" : "loginInfoNotPersisted";
    }
}
