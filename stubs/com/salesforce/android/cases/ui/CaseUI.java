// Stand-in for Salesforce Service SDK's CaseUI (cases-ui): keeps the configuration; uiClient() yields a client for
// it, or fails while none is configured. No Salesforce community is contacted.
package com.salesforce.android.cases.ui;

import android.content.Context;

import com.salesforce.android.service.common.utilities.control.Async;

public class CaseUI {
    private static final CaseUI INSTANCE = new CaseUI();

    private CaseUIConfiguration configuration;

    private CaseUI() {
    }

    public static CaseUI with(Context context) {
        return INSTANCE;
    }

    public synchronized void configure(CaseUIConfiguration configuration) {
        this.configuration = configuration;
    }

    public synchronized Async<CaseUIClient> uiClient() {
        if (configuration == null) {
            return Async.failed(new IllegalStateException("CaseUI is not configured"));
        }
        return Async.completed(new CaseUIClient(configuration));
    }
}
