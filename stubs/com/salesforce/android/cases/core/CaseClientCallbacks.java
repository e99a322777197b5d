// Stand-in for Salesforce Service SDK's CaseClientCallbacks (cases-core): supplies the hidden fields sent with a new case.
package com.salesforce.android.cases.core;

import java.util.Map;

public interface CaseClientCallbacks {
    Map<String, CharSequence> getHiddenFields();
}
