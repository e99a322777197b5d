// Stand-in for Salesforce Marketing Cloud's PushModuleInterface (sfmcsdk): what MarketingCloudSdk is to SFMCSdk.
package com.salesforce.marketingcloud.sfmcsdk.modules.push

interface PushModuleInterface
