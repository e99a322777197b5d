// Stand-in for Salesforce Service SDK's CaseUIClient (cases-ui): the client for the configuration it was made from.
package com.salesforce.android.cases.ui;

public class CaseUIClient {
    private final CaseUIConfiguration configuration;

    CaseUIClient(CaseUIConfiguration configuration) {
        this.configuration = configuration;
    }
}
