/*
 * Declares top-level compile-time constants, all strings but one Int, giving one spelling for map
 * keys, names ending in Data, action names, HTTP method names and message fragments. Because each
 * is a const val, its value is inlined wherever it is read, so code built against an older value
 * keeps that value until it is rebuilt. Several names share one value, and several values are
 * literal joins of others. Equality checks therefore treat the sharers as one key, and edits must
 * be copied by hand.
 */
package com.melvero.common

const val NOW = "now"
/**
 * Being negative, this lies outside 0 until size for any list or string index; it also differs
 * from the -1 that Kotlin's indexOf returns, so a check for -1 will not catch it.
 */
const val INVALID_INDEX = -99999
/**
 * MESSAGE, ALERT_DIALOG_MESSAGE and ACTION_ATTR_MESSAGE all hold "message", so string comparison
 * cannot tell them apart; changing one alone breaks matches against keys spelled with the others.
 */
const val MESSAGE = "message"
const val CATEGORIES_DATA = "CategoriesData"
const val EXPIRY = "expiry"
const val FORMAT_CURRENCY = "formatCurrency"
const val FORMAT_N_DIGIT_INT = "formatNDigitInt"
const val DATA_CONTENT = "Content"
const val DATA_STATIC_CONTENT = "StaticContent"
const val DATA_STATIC_PARAM = "StaticParameters"
/**
 * Same value as LOCAL; either name selects the same key.
 */
const val DATA_LOCAL = "Local"
const val DATA_SYSTEM = "System"
/**
 * Differs from DATA_STATIC_PARAM only in the case of its first letter, so case-sensitive lookups
 * keep them as two keys.
 */
const val DATA_STATIC_PARAM_EXPR = "staticParameters"
/**
 * String.split with this string splits literally on the bar, but as a Regex a lone "|" is an empty
 * alternation that matches between every character.
 */
const val PIPE = "|"
/**
 * Every INT_ value here is "Internal_" followed by a name; for example "Internal_" + SESSION_DATA
 * gives INT_SESSION_DATA, so a prefix check on "Internal_" picks out all of them.
 */
const val INT_SESSION_DATA = "Internal_SessionData"
const val INT_INSTALL_DATA = "Internal_InstallData"
/**
 * Same value as DATA_INSTALL.
 */
const val INSTALL_DATA = "InstallData"
const val DERIVED_DATA = "derivedData"
const val INT_DEFERRED_DEEPLINK_DATA = "Internal_DeferredDeepLinkData"
/**
 * Equals INT_LOGIN_FORM_DATA plus "_TEMP", so a startsWith check on INT_LOGIN_FORM_DATA also
 * matches this key.
 */
const val INT_LOGIN_FORM_DATA_TEMP = "Internal_Login_FormData_TEMP"
const val INT_LOGIN_FORM_DATA = "Internal_Login_FormData"
const val INT_FRICTION_DATA = "Internal_FrictionData"
const val INT_FINGERPRINT_ENABLED = "Internal_Fingerprint_Enabled"
const val INT_BRANCH_REF_PARAM_DATA = "Internal_BranchReferringParamData"
const val INITIALIZED = "initialized"
const val INT_MESSAGE_DATA = "Internal_MessageData"
const val INT_MESSAGE_STATE = "Internal_LocalMessageState"
const val INT_MESSAGE_RICH_CONTENT_DATA = "Internal_MessageRichContentData"
const val MESSAGE_DATA = "MessageData"
const val API_ACCESS_TOKEN_CONTAINER = "ApiAccessTokenContainer"
const val MEMBER_ACCESS_TOKEN_CONTAINER = "MemberAccessTokenContainer"
/**
 * HTTP method tokens are case-sensitive, so GET, POST and PUT keep their uppercase spelling.
 */
const val GET = "GET"
const val RESPONSE_CODE = "responseCode"
/**
 * The value is the two letters "no", not the constant's name.
 */
const val NOCACHE = "no"
const val REQUEST_METHOD = "requestMethod"
const val POST = "POST"
const val PUT = "PUT"
const val API_RESPONSE_STUBBED_DATA = "APIResponseStubbedData"
const val ALERT_DIALOG_TITLE = "title"
const val ALERT_DIALOG_TITLE_ERROR = "Error"
const val ALERT_DIALOG_MESSAGE = "message"
/**
 * The leading space lets it follow a name directly: "zipCode" + this gives "zipCode is not
 * included".
 */
const val ALERT_DIALOG_MESSAGE_IS_NOT_INCLUDED = " is not included"
const val ALERT_DIALOG_MESSAGE_SYSTEM_ERROR = "System Error"
/**
 * The trailing space separates it from what follows: this + "x" gives "Cant evaluate x".
 */
const val ALERT_DIALOG_MESSAGE_CANT_EVALUATE = "Cant evaluate "
/**
 * Private, so visible only in this file; the two public values below spell out this base plus
 * AVAILABLE or DENIED as literals, so editing the base does not change them.
 */
private const val PRECISE_LOCATION_PERMISSION_TRIGGER = "PRECISE_LOCATION_PERMISSION_TRIGGER"
/**
 * Worked join: "PRECISE_LOCATION_PERMISSION_TRIGGER" + "Available" gives this value, with no
 * separator.
 */
const val PRECISE_LOCATION_PERMISSION_TRIGGER_AVAILABLE = "PRECISE_LOCATION_PERMISSION_TRIGGERAvailable"
const val PRECISE_LOCATION_PERMISSION_TRIGGER_DENIED = "PRECISE_LOCATION_PERMISSION_TRIGGERDenied"
const val LOCATION_PERMISSION_TRIGGER_AVAILABLE = "LOCATION_PERMISSION_TRIGGERAvailable"
const val LOCATION_PERMISSION_TRIGGER_DENIED = "LOCATION_PERMISSION_TRIGGERDenied"
const val LOCATION_PROMPT_SHOWN = "isLocationPromptShown"
const val LOCATION_SETTINGS_DENIED = "locationSettingsTurnedOffMessage"
const val LOCATION_REQUIRED_FLOW_DIALOG = "LOCATION_REQUIRED_FLOW_DIALOG"
const val LOCATION_REQUIRED_FLOW_DIALOG_SHOWN = "LOCATION_REQUIRED_FLOW_DIALOG_SHOWN"
/**
 * Same value as LOCATION_PERMISSION_ACTION_TARGET, and the two values below equal
 * LOCATION_PERMISSION_ACTION_TARGET_IN_USE and LOCATION_PERMISSION_ACTION_TARGET_ALWAYS_ON.
 */
const val LOCATION_PERMISSION_TARGET = "LOCATION_PERMISSION_TARGET"
const val LOCATION_PERMISSION_TARGET_IN_USE = "inUse"
const val LOCATION_PERMISSION_TARGET_ALWAYS_ON = "always"
const val LOCATION_SETTINGS_DENIED_MESSAGE = "Please turn on your locations"
const val DATA_INSTALL = "InstallData"
const val DATA_CURRENT_APP_CONFIG = "CurrentAppConfig"
const val UINOTIFIED_SESSION_DATA = "UINotifiedSessionData"
const val UINOTIFIED_INSTALL_DATA = "UINotifiedInstallData"
const val DEEPLINK_DATA = "DeepLinkData"
const val LOCAL_DATA = "LocalData"
const val LOCATIONS_DATA = "LocationsData"
const val CURRENT_LOCATION_DATA = "CurrentLocation"
const val OFFERS_DATA = "OffersData"
const val REDEEM_POINTS_DATA = "RedeemPointsData"
const val OFFER_CATEGORIES_DATA = "OfferCategoriesData"
const val OFFER_DETAILS_DATA = "OfferDetailsData"
const val RETAILER_DATA = "RetailerData"
const val MEMBER_ATTRIBUTES_DATA = "MemberAttributesData"
const val CHANGE_PASSWORD_USER_ID_DATA = "ChangePasswordUserIdData"
const val EARNED_REWARDS_DATA = "EarnedRewardsData"
const val LOCATIONS_FOR_EARNED_OFFER_DATA = "LocationsForEarnedOfferData"
const val TRANSACTIONS_HISTORY_DATA = "TransactionsHistoryData"
const val MEMBER_BALANCE_DATA = "MemberBalanceData"
const val RETAILER_DETAILS_DATA = "RetailerDetailsData"
const val SYSTEM_DATA = "SystemData"
const val BRANCH_PARAM_DATA = "BranchParamData"
const val API_ACTIONS_FILENAME = "apiActionsFileName"
const val QUERY_PARAMS = "queryParams"
const val POST_PARAMS = "postParams"
const val PATH_PARAMS = "pathParams"
const val RUNNING = "running"
const val SUCCESS_HANDLING = "successHandling"
const val ERROR_HANDLING = "errorHandling"
const val HTTP_CODE = "httpCode"
const val SUCCESS = "success"
const val FAILED = "failed"
const val CONTINUE = "continue"
const val MEMBER_ACCESS_TOKEN = "memberAccessToken"
const val MEMBER_REFRESH_TOKEN = "memberRefreshToken"
const val SESSION_DATA = "SessionData"
const val REWARDS_IN_PROGRESS_DATA = "RewardsInProgressData"
const val DATA_CONTAINER = "dataContainer"
const val USER_DATA = "UserData"
const val MATCHING_PAYMENT_CARD_RANGE_DATA = "MatchingPaymentCardRangeData"
const val MATCHING_LOYALTY_CARD_RANGE_DATA = "MatchingLoyaltyCardRangeData"
const val SIGNUP_VERIFICATION_PENDING_DATA = "SignupVerificationPendingData"
const val CLOSED = "closed"
const val DEFAULT_ERROR_PREFIX = "defaultErrorPrefix"
const val ERROR = "error"
const val STATUS = "status"
const val ERRORS = "errors"
const val ERROR_CODE = "errorCode"
const val ERROR_MESSAGE = "errorMessage"
const val LOCATION_PERMISSION_ACTION_DATA = "LOCATION_PERMISSION_ACTION"
const val LOCATION_PERMISSION_ACTION_ACCURACY = "accuracy"
const val LOCATION_PERMISSION_ACTION_ACCURACY_APPROXIMATE = "approximate"
const val LOCATION_PERMISSION_ACTION_ACCURACY_PRECISE = "precise"
const val LOCATION_PERMISSION_ACTION_TARGET = "LOCATION_PERMISSION_TARGET"
const val LOCATION_PERMISSION_ACTION_TARGET_IN_USE = "inUse"
const val LOCATION_PERMISSION_ACTION_TARGET_ALWAYS_ON = "always"
const val APP_LAUNCH_ACTIONS_DATA = "AppLaunchActionsData"
const val CONFIG_DATA = "configData"
const val SETTINGS_DATA = "SettingsData"
const val FR_OFFERS_DATA = "FROffersData"
const val WEB_CALL_BACK_DATA = "WebCallBackData"
const val STATE_ABBREVIATION = "stateAbbreviation"
const val ZIP_CODE = "zipCode"
/**
 * For an Android IntentFilter to match, sender and receiver must use this exact action string.
 */
const val BROADCAST_ACTION_DATA_CHANGED = "com.quaridor.ccmd.data.action.DATA_CHANGED"
const val RETAILER_CARDS_DATA = "RetailerCardsData"
const val PAYMENT_CARD_CONFIG_DATA = "PaymentCardConfigData"
const val USER_DATA_UPDATE = "UserDataUpdate"
const val LOCATION_UPDATE_EVENT = "LocationUpdateEvent"
const val FORMAT_GAS_PRICE = "formatGasPrice"
const val SHOULD_UPDATE_CURRENT_LOCATION = "SHOULD_UPDATE_CURRENT_LOCATION"
const val LOCATION_RATIONALE = "LocationRationale"
const val LOCATION_AUTHORIZATION = "locationAuthorization"
const val LOCATION_ALREADY_GRANTED = "locationsAccessAlreadyGrantedMessage"
const val WINDOWS_FOCUS_EVENT = "WindowsFocusEvent"
const val LOCATION_SERVICES = "locationServices"
const val LOCATION_SERVICES_DENIED = "locationServicesDenied"
const val LOCATION_SERVICES_ALLOWED = "locationServicesAllowed"
const val LOCATION_PERMISSION_STATUS = "locationPermissionStatus"
const val LOCATION_PRECISE_PERMISSION_STATUS = "locationPrecisePermissionStatus"
const val LOCATION_PERMISSION_AVAILABLE = "LocationPermissionAvailable"
const val THIRD_PARTY_ATTRIBUTES = "thirdPartyAttributes"
const val UPDATE_LOCATION = "UpdateLocation"
const val CACHE_TYPE = "cacheType"
const val URL = "url"
const val TARGET = "target"
const val RESPONSE_FORMAT = "responseFormat"
const val PLAIN_TEXT = "plainText"
const val BASE64 = "base64"
const val HTML = "html"
const val SESSION = "session"
const val PERSIST = "persist"
/**
 * The leading underscore is only in the names; the values start with a capital letter.
 */
const val _CONFIG_UPDATE = "ConfigUpdate"
const val _CONFIG_AVAILABLE = "ConfigAvailable"
const val VALUE = "value"
const val LATITUDE = "latitude"
const val LONGITUDE = "longitude"
/**
 * A key of its own; it neither equals nor contains LATITUDE or LONGITUDE.
 */
const val LAT_LONG = "latlong"
const val START_INDEX = "start_index"
const val END_INDEX = "end_index"
/**
 * These match Boolean.toString output, and String.toBoolean() returns true only for "true" in any
 * letter case.
 */
const val CONST_TRUE = "true"
const val CONST_FALSE = "false"
/**
 * Uppercase, so case-sensitive checks never equate it with SUCCESS ("success") or FAILED.
 */
const val TRIGGER_REMOTE_SUCCESS = "SUCCESS"
const val TRIGGER_REMOTE_FAILURE = "FAILURE"
const val ADDRESS = "address"
const val LOCATION_WAIT = "LocationWait"
const val SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE_ACCESS_COARSE_LOCATION = "shouldShowRequestPermissionRationaleAccessCoarseLocation"
/**
 * AVAILABLE and the private DENIED are the suffixes joined onto the trigger bases in the location
 * values above.
 */
const val AVAILABLE = "Available"
private const val DENIED = "Denied"
const val LOGOUT_EVENT = "LogoutEvent"
const val TXN_TOKEN_DATA = "TxnTokenData"
const val WAITING = "waiting"
const val PREF_COMPONENT_DATA = "componentData"
const val PREF_PROJECT_DATA = "projectData"
const val PREF_PROJECT_MODIFICATION_DATE = "projectModificationDate"
const val ONE_TIME_CONTENT_DATA = "OneTimeContentData"
const val ACTION = "action"
const val ACTIONS_DATA = "actionsData"
/**
 * Action names are uppercase with no separators; an exact comparison against "SetData", for
 * example, would not match ACTION_SET_DATA.
 */
const val ACTION_GET_MEMBER_ATTRIBUTES = "GETMEMBERATTRIBUTES"
const val ACTION_UPDATE_MEMBER_ATTRIBUTES = "UPDATEMEMBERATTRIBUTES"
const val ACTION_SET_DATA = "SETDATA"
const val ACTION_TRIGGER_LOCATION = "TRIGGERLOCATIONPERMISSIONPROMPT"
const val ACTION_TRIGGER_PRECISE_LOCATION = "TRIGGERPRECISELOCATIONSERVICESPERMISSIONPROMPT"
const val ACTION_ATTR_TYPE = "type"
const val ACTION_ATTR_MESSAGE = "message"
const val ACTION_ATTR_CMD = "cmd"
/**
 * ACTION_ATTR_CMD, ACTION_ATTR_VALUE, ACTION_ATTR_KEY and ACTION_ATTR_TYPE hold the same strings
 * as CMD, VALUE, KEY and TYPE.
 */
const val ACTION_ATTR_VALUE = "value"
const val ACTION_ATTR_KEY = "key"
const val CMD = "cmd"
const val TYPE_DENY = "Deny"
const val TYPE_ALLOW = "Allow"
private const val LOCATION_PERMISSION_TRIGGER = "LOCATION_PERMISSION_TRIGGER"
const val APP_API_ERROR_SUPPRESSION_DATA = "AppApiErrorSuppressionData"
const val MEMBER_BALANCE_DETAILS_DATA = "MemberBalanceDetailsData"
const val LOCATIONS_FOR_IN_PROGRESS_OFFER_DATA = "LocationsForInProgressOfferData"
const val TRANSACTION_DETAIL_DATA = "TransactionDetailData"
const val CONTENT_REPO_DATA = "ContentRepoData"
const val CURRENT_LOCATION_AVAILABLE = "CurrentLocationAvailable"
const val EMAIL_ADDRESS = "emailAddress"
/**
 * Spells ERRORS, index 0, then ERROR_MESSAGE as one literal path, so it names the first entry only
 * and does not follow edits to those two keys.
 */
const val ErrorMessagePath = "errors[0].errorMessage"
const val KEY = "key"
const val LOCAL = "Local"
const val PAGE = "page"
const val PERMISSIONS = "PermissionsData"
const val SECURE = "secure"
const val SECURITY_QUESTIONS_DATA = "SecurityQuestionsData"
const val TYPE = "type"
