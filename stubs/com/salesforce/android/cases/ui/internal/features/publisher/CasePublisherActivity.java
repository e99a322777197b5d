// Stand-in for Salesforce Service SDK's case publisher screen (cases-ui): an empty screen (no case can be sent here).
package com.salesforce.android.cases.ui.internal.features.publisher;

import android.app.Activity;

public class CasePublisherActivity extends Activity {
}
