/*
 * Wraps a JSON API reply, classifies it as success, failure or authorization error, and builds a
 * title and message for showing errors. getErrorCode takes the first "errors" entry's errorCode,
 * or the code inside a nested "error" JSON string, else "0". buildErrorMessage and hasAuthError
 * both rely on that code.
 */
package app.data;

import android.text.TextUtils;

import java.util.List;

public class ApiResponse extends JsonData {

	public ApiResponse(String jsonExpression) {
		super(jsonExpression);
	}

	public String getErrorCode() {
		if (hasKey("errors")) {
			List<JsonData> errors = getDataList("errors");
			if (errors.size() > 0) {
				return errors.get(0).getStringOrDefault("errorCode", "0");
			}
		} else if (hasKey("error")) {
			// The "error" value is read as a string and parsed again as JSON to reach its code.
			return new JsonData(getStringOrEmpty("error")).getStringOrEmpty("code");
		}
		return "0";
	}

	public JsonData buildErrorMessage(JsonData errMessage) {
		JsonData data = new JsonData();
		data.putString("title", "Error");
		data.putString("message", "System Error");

		// A caller's table keyed by error code wins; an empty entry there yields null instead of a
		// message.
		if (json != null && errMessage != null && errMessage.hasKey(getErrorCode())) {
			if (!TextUtils.isEmpty(errMessage.getStringOrEmpty(getErrorCode()))) {
				data.putString("message", errMessage.getStringOrEmpty(getErrorCode()));
				return data;
			} else {
				return null;
			}
		} else if (json != null && !getErrorCode().equalsIgnoreCase("105")) {
			// error code 105 keeps the default message
			if (!TextUtils.isEmpty(getStringOrEmpty("displayErrorMessage"))) {
				data.putString("message", getStringOrEmpty("displayErrorMessage"));
			} else {
				// Fallback order is displayErrorMessage, then error.message, then the first errors
				// entry's errorMessage; otherwise "System Error" stays.
				JsonData error = getChild("error");
				if (error != null && !TextUtils.isEmpty(error.getStringOrEmpty("message"))) {
					data.putString("message", error.getStringOrEmpty("message"));
				} else {
					List<JsonData> errorList = getDataList("errors");
					if (errorList.size() > 0) {
						data.putString("message", errorList.get(0).getStringOrEmpty("errorMessage"));
					}
				}
			}
		}
		return data;
	}

	/**
	 * False when the text given was not a JSON object, so there is no response data.
	 */
	public boolean isValid() {
		return json != null;
	}

	/**
	 * True when the response's error code is 401 (unauthorized).
	 */
	public boolean hasAuthError() {
		return json != null && "401".equals(getErrorCode());
	}

	public boolean isSuccess() {
		// Not the inverse of isError: a reply whose responseCode is neither SUCCESS nor FAILURE,
		// with no error keys, is neither.
		return json != null && !hasKey("errors") && getStringOrEmpty("responseCode").equalsIgnoreCase("SUCCESS");
	}

	public boolean isError() {
		try {
			return json == null || hasKey("errors") || hasKey("error") || getStringOrEmpty("responseCode").equalsIgnoreCase("FAILURE");
		} catch (ActionError e) {
			return false;
		}
	}
}
