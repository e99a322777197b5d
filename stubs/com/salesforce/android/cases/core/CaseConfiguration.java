// Stand-in for Salesforce Service SDK's CaseConfiguration (cases-core): community URL, create-case action and callbacks.
package com.salesforce.android.cases.core;

public class CaseConfiguration {
    private final String communityUrl;
    private final String createCaseActionName;
    private final CaseClientCallbacks callbacks;

    private CaseConfiguration(Builder builder) {
        this.communityUrl = builder.communityUrl;
        this.createCaseActionName = builder.createCaseActionName;
        this.callbacks = builder.callbacks;
    }

    public static class Builder {
        private final String communityUrl;
        private final String createCaseActionName;
        private CaseClientCallbacks callbacks;

        public Builder(String communityUrl, String createCaseActionName) {
            this.communityUrl = communityUrl;
            this.createCaseActionName = createCaseActionName;
        }

        public Builder callbacks(CaseClientCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public CaseConfiguration build() {
            return new CaseConfiguration(this);
        }
    }
}
