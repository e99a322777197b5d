// Stand-in for Salesforce Service SDK's CaseUIConfiguration (cases-ui): wraps the case configuration.
package com.salesforce.android.cases.ui;

import com.salesforce.android.cases.core.CaseConfiguration;

public class CaseUIConfiguration {
    private final CaseConfiguration caseConfiguration;

    private CaseUIConfiguration(CaseConfiguration caseConfiguration) {
        this.caseConfiguration = caseConfiguration;
    }

    public static CaseUIConfiguration create(CaseConfiguration caseConfiguration) {
        return new CaseUIConfiguration(caseConfiguration);
    }
}
