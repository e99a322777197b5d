package com.quaridor.ccmd.ui;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.melvero.common.module.IPermissionModule;
import com.quaridor.ccmd.application.CcmdApplication;

import app.bridge.ModuleRegistry;
import app.data.DeepLinkHandler;
import app.data.JsonData;

/**
 * The launcher. It starts the deep-link session; its answer (handleLaunchData, with the link under
 * "launchDeepLinkUri" when there is one) hands over to CcmdActivity.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CcmdActivity stops this trace once the first page or the deep link is under way.
        ((CcmdApplication) getApplication()).startTrace("AppLaunch");
    }

    @Override
    protected void onStart() {
        super.onStart();
        DeepLinkHandler.start(this, getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (IPermissionModule module : ModuleRegistry.Companion.getPermissionModules()) {
            module.onSplashActivityResume(this);
        }
    }

    /**
     * CcmdActivity sends any start that does not come from here back to this activity, so the
     * flag it checks is set before it is started.
     */
    public void handleLaunchData(JsonData data) {
        PreferenceManager.getDefaultSharedPreferences((Context) this).edit().putString("CcmdActivityStartFrom", "SplashActivity").commit();
        startActivity(CcmdActivity.createIntent(this, data));
        finish();
    }
}
