package com.quaridor.ccmd.data.tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.quaridor.ccmd.application.CcmdApplication;

import app.data.ConfigRegistry;
import app.data.ContentManager;
import app.data.DataStore;
import app.data.IndexedPathTracker;
import app.data.JsonData;
import app.encoding.ShiftStringDecoder;
import app.io.StreamWrapper;
import app.util.InputSpec;
import app.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

/**
 * Presents various methods to evaluate expressions.
 */
public class ExpressionUtils {
    private static final String LOG_TAG = "";

    /**
     * Returns an index of a value in the array table
     */
    public static int indexOfString(String[] aValues, String aFind) {
        if (aValues == null) {
            return -1;
        }
        for (int i = 0; i < aValues.length; i++) {
            if (aValues[i].equals(aFind)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Parses the string value to a boolean,  returns Default value if parse fails
     */
    public static boolean parseBooleanOrDefault(String aValue, boolean aDefValue) {
        if (isTrueLiteral(aValue)) {
            return true;
        }
        if (isFalseLiteral(aValue)) {
            return false;
        }
        if ("".equalsIgnoreCase(aValue)) {
            return aDefValue;
        }

        int iVal = parseIntOrDefault(aValue, 0);
        if (iVal > 0) {
            return true;
        }
        if (iVal < 0) {
            return false;
        }

        return aDefValue;
    }

    /**
     * Parses the string value to a double, returns Default value if parse fails
     */
    public static double parseDoubleOrDefault(String aValue, double aDefValue) {
        try {
            return Double.parseDouble(aValue);
        } catch (Exception e) {
            return aDefValue;
        }
    }

    /**
     * Builds the range parameters
     *
     * @param maxIndex maximum index
     * @param value    the range value
     * @return the range parameters
     */
    public static JsonData buildRangeParams(int maxIndex, String value) {
        JsonData jsonData = new JsonData();
        int start = -99999;
        int end = -99999;
        String[] values = value.split(":", -1);

        if (values.length == 2 && values[0].equalsIgnoreCase("")) {
            if (ExpressionUtils.isNumeric(values[1])) {
                start = maxIndex + ExpressionUtils.parseIntOrDefault(values[1], -99999);
                end = maxIndex;
            }
        } else if (values.length == 2 && ExpressionUtils.isNumeric(values[0]) && values[1].equalsIgnoreCase("")) {
            start = ExpressionUtils.parseIntOrDefault(values[0], -99999);
            end = maxIndex;
        } else if (values.length == 2 && ExpressionUtils.isNumeric(values[0]) && ExpressionUtils.isNumeric(values[1])) {
            int val2 = ExpressionUtils.parseIntOrDefault(values[1], end);
            if (val2 >= 0) {
                start = ExpressionUtils.parseIntOrDefault(values[0], end);
                end = start + val2;
            } else {
                int val1 = ExpressionUtils.parseIntOrDefault(values[0], end);
                end = 1 + val1;
                start = val2 + end;
            }
        }

        if ((start <= end) && (start >= 0) && (end <= maxIndex)) {
            jsonData.putInt("start_index", start);
            jsonData.putInt("end_index", end);
        }
        return jsonData;
    }

    /**
     * Parses the string value to an integer, returns Default value if parse fails
     */
    public static int parseIntOrDefault(String aValue, int aDefValue) {
        try {
            return Integer.parseInt(aValue);
        } catch (Exception e) {
            return aDefValue;
        }
    }

    /**
     * Removes single and double quotes from string
     */
    public static String stripQuotes(String aValue) {
        try {
            return aValue.replace("'", "").replace("\"", "");
        } catch (ParseFailureException e) {
            return null;
        }
    }

    /**
     * Finds any of the values from the text. Whichever is the lowest index is returned
     * 
     * @param aText the initial text to start searching
     * @param aFind the array of keys to search
     * @param aStartPos the offset to start searching within the text
     * @param aIgnoreCase set to true value to search while ignoring case
     * @param aMatchedValue this is the returnedparameter variable with the value that was found.
     * 
     * @return returns the index offset where the value was found in the text
     */
    public static int indexOfAny(String aText, String[] aFind, int aStartPos, boolean aIgnoreCase, TextHolder aMatchedValue) {
        String key;
        int lowestFoundAt = -1;
        for (int i = 0; i < aFind.length; i++) {
            int foundAt;
            key = aFind[i];
            if (aIgnoreCase) {
                foundAt = aText.toLowerCase().indexOf(key.toLowerCase(), aStartPos);
            } else {
                foundAt = aText.indexOf(key, aStartPos);
            }
            if (foundAt > -1) {
                if ((foundAt < lowestFoundAt) || (lowestFoundAt == -1)) {
                    aMatchedValue.text = key;
                    lowestFoundAt = foundAt;
                }
            }
        }
        return lowestFoundAt;
    }

    /**
     * Splits a string into an array of substrings by searching for delimeters
     * 
     * @param aInput the input string to split
     * @param aAdditionOperators delimiters that split the input; they are not added to the result
     *        
     * @param aSubtractOperators any of the values during the split within this array are added to the result
     * @param aIgnoreWithinStrings keys enclosing text within which delimiters are ignored
     * @param aIgnoreCase set true to search for delimiers ignoring case
     * 
     * @return the array list of substrings
     */
    public static List<String> splitByDelimiters(String aInput, String[] aAdditionOperators, String[] aSubtractOperators, String[] aIgnoreWithinStrings, boolean aIgnoreCase) {
        List<String> result = new ArrayList<String>();
        if (aInput == null) {
            return result;
        }
        if (aInput.equals("")) {
            return result;
        }
        if (aAdditionOperators == null) {
            aAdditionOperators = new String[0];
        }
        if (aSubtractOperators == null) {
            aSubtractOperators = new String[0];
        }
        if (aIgnoreWithinStrings == null) {
            aIgnoreWithinStrings = new String[0];
        }

        int nextSearchPos = 0, lastPos = 0;
        while (lastPos < aInput.length()) {
            String foundAddition = "";
            String foundSubtraction = "";
            String foundIgnore = "";

            TextHolder currentOperator = new TextHolder();
            int addPos = indexOfAny(aInput, aAdditionOperators, nextSearchPos, aIgnoreCase, currentOperator);
            
            if (addPos == -1) {
                addPos = aInput.length();
            } else {
                foundAddition = currentOperator.text;
            }
            
            int subPos = indexOfAny(aInput, aSubtractOperators, nextSearchPos, aIgnoreCase, currentOperator);
            if (subPos == -1) {
                subPos = aInput.length();
            } else {
                foundSubtraction = currentOperator.text;
            }

            int ignorePos = indexOfAny(aInput, aIgnoreWithinStrings, nextSearchPos, aIgnoreCase, currentOperator);
            if (ignorePos == -1) {
                ignorePos = aInput.length();
            } else {
                foundIgnore = currentOperator.text;
            }

            if ((ignorePos == aInput.length()) && (addPos == aInput.length()) && (subPos == aInput.length())) {
                //add the rest and bail
                result.add(aInput.substring(lastPos, aInput.length()).trim());
                break;
            } else {
                if ((ignorePos <= addPos) && (ignorePos <= subPos)) {
                    //next character is the ignore
                    if (ignorePos < aInput.length() - foundIgnore.length()) {
                        ignorePos = indexOfAny(aInput, aIgnoreWithinStrings, ignorePos + foundIgnore.length(), aIgnoreCase, currentOperator);
                        if (ignorePos == -1) {
                            ignorePos = aInput.length();
                        } else {
                            foundIgnore = currentOperator.text;
                        }
                    }
                    nextSearchPos = ignorePos + foundIgnore.length();
                } else if (addPos < subPos) {
                    String dataString = aInput.substring(lastPos, addPos);
                    result.add(dataString.trim());
                    nextSearchPos = addPos + foundAddition.length();
                    lastPos = nextSearchPos;
                } else {
                    //next character is the subtraction
                    String dataString = aInput.substring(lastPos, subPos).trim();
                    if (!dataString.equals("")) {
                        result.add(dataString);
                    }
                    result.add(foundSubtraction);
                    nextSearchPos = subPos + foundSubtraction.length();
                    lastPos = nextSearchPos;
                }
            }
        }
        return result;
    }

    /**
     * Encodes a string to UTF-8 URL safe string
     */
    public static String urlEncode(String aEncode) {
        try {
            return URLEncoder.encode(aEncode, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.error(LOG_TAG, new StringBuilder().append("Failed to encode rewardCode: ").append(aEncode).toString());
            return "";
        }
    }

    /**
     * Returns a difference in time between two dates
     *
     * @param aInterval interval
     * @param aDate1    first date
     * @param aDate2    second date
     * @return the difference of time
     */
    public static int dateDifference(String aInterval, Date aDate1, Date aDate2) {
        try {
            if (aDate1.getTime() == aDate2.getTime()) {
                return 0;
            }
            Calendar calLoop = Calendar.getInstance();
            Calendar calToCheck = Calendar.getInstance();
            int direction;
            if (aDate1.getTime() < aDate2.getTime()) {
                // always count up from the earlier date towards the later one
                direction = 1;
                Date later = aDate2;
                aDate2 = aDate1;
                aDate1 = later;
            } else {
                direction = -1;
            }

            calToCheck.setTime(aDate1);
            for (int i = 1; i < Integer.MAX_VALUE; i++) {
                calLoop.setTime(aDate2);
                int intervalType = -1;
                switch (aInterval.hashCode()) {
                    case 3865:
                        if (aInterval.equals("")) {
                            intervalType = 0;
                        }
                        break;
                    case 3490:
                        if (aInterval.equals("")) {
                            intervalType = 1;
                        }
                        break;
                    case 119:
                        if (aInterval.equals("")) {
                            intervalType = 2;
                        }
                        break;
                    case 100:
                        if (aInterval.equals("")) {
                            intervalType = 3;
                        }
                        break;
                    case 3338:
                        if (aInterval.equals("")) {
                            intervalType = 4;
                        }
                        break;
                    case 3484:
                        if (aInterval.equals("")) {
                            intervalType = 5;
                        }
                        break;
                    case 115:
                        if (aInterval.equals("")) {
                            intervalType = 6;
                        }
                        break;
                    case 3494:
                        if (aInterval.equals("")) {
                            intervalType = 7;
                        }
                        break;
                    default:
                        break;
                }
                switch (intervalType) {
                    case 0:
                        calLoop.add(Calendar.YEAR, i);
                        break;
                    case 1:
                        calLoop.add(Calendar.MONTH, i);
                        break;
                    case 2:
                        calLoop.add(Calendar.HOUR, i * 24 * 7);
                        break;
                    case 3:
                        calLoop.add(Calendar.HOUR, i * 24);
                        break;
                    case 4:
                        calLoop.add(Calendar.HOUR, i);
                        break;
                    case 5:
                        calLoop.add(Calendar.MINUTE, i);
                        break;
                    case 6:
                        calLoop.add(Calendar.SECOND, i);
                        break;
                    case 7:
                        calLoop.add(Calendar.MILLISECOND, i);
                        break;
                    default:
                        // an unknown interval never advances the calendar
                        return 0;
                }
                if (calLoop.getTimeInMillis() == calToCheck.getTimeInMillis()) {
                    return i * direction;
                } else if (calLoop.getTimeInMillis() > calToCheck.getTimeInMillis()) {
                    return (i - 1) * direction;
                }
            }
            return direction;
        } catch (ParseFailureException e) {
            return 0;
        }

    }

    static DateFormat dateFormat;

    static {
        try {
            dateFormat = new SimpleDateFormat("MM-d-yyyy", Locale.ENGLISH);
        } catch (ParseFailureException e) {
        }
    }

    /**
     * Formats the double value
     *
     */
    public static String formatDouble(Double data) {
        try {
            DecimalFormat format = new DecimalFormat("#######.#######");
            return format.format(data);

        } catch (ParseFailureException e) {
            return null;
        }
    }

    /**
     * Integer To String
     */
    public static String integerToString(Integer integer) {
        return integer.toString();
    }

    /**
     * Finds a JsonData object child when key and value are pairs
     *
     * @param aPathToFind value to search
     * @param aRoot root element
     *
     * @return value parsed into a JsonData child
     */
    private static String findValueByKey(String aKeyFormat, JsonData aRoot, String aStoreKey, String aPathToFind) {
        JsonData childJData = aRoot.getChild(aPathToFind);
        if ((childJData != null) && (DataStore.getInstance().isExpired(childJData))) {
            aRoot.remove(aPathToFind);
            DataStore.getInstance().saveData(aStoreKey, aRoot);
        } else {
            if (childJData != null) {
                String key = childJData.getStringOrEmpty("key");
                if ((key != null) && (key.equals(aKeyFormat))) {
                    return childJData.getStringOrEmpty("value");
                }
            }
        }

        String checkable = "";
        String[] nestedKeys = aPathToFind.split("\\.");
        for (String nestedKey : nestedKeys) {
            if (!checkable.equals("")) {
                checkable += ".";
            }
            checkable += nestedKey;

            String keyFormat = "" + aStoreKey + "." + checkable;

            JsonData jsonData = aRoot.getChild(checkable);
            if (jsonData == null) {
                continue;
            }
            if (DataStore.getInstance().isExpired(jsonData)) {
                aRoot.remove(checkable);
                DataStore.getInstance().saveData(aStoreKey, aRoot);
                return "";
            }
            String keys = jsonData.getStringOrEmpty("key");
            if (keys != null && keys.equals(keyFormat)) {
                String value = jsonData.getStringOrEmpty("value");
                if (value.contains("{")) {
                    JsonData childValue = jsonData.getChild("value");
                    aPathToFind = aPathToFind.replace(nestedKey + ".", "");
                    // plain text that only holds a brace is returned as it is
                    value = childValue == null ? value : childValue.getPathValue(aPathToFind);
                    if (value != null && !value.equals("")) {
                        return value;
                    }
                } else {
                    return value;
                }
            }
        }
        return "";
    }

    /**
     * Cleans and normalizes the input value.
     * Boolean literals are returned trimmed and in lowercase, other values have their quotes removed.
     *
     * @param value The raw input value
     * @return The normalized value
     */
    public static String normalizeValue(String value) {
        try {
            String lower = value.trim().toLowerCase();
            if (isTrueLiteral(lower) || isFalseLiteral(lower)) {
                return lower;
            }
            return stripQuotes(value);
        } catch (ParseFailureException e) {
            return null;
        }
    }

    /**
     * Reads a text file from the app assets
     *
     * @param file    the name of the file
     * @param context the context
     * @return the contents of the file
     */
    public static String readAssetText(String file, Context context) {
        BufferedReader reader = null;
        String output = "";
        try {
            AssetManager assets = context.getAssets();
            List<String> assetList = Arrays.asList(assets.list(""));
            if (assetList.contains(file)) {
                StringBuilder buf = new StringBuilder();
                // class and method names are decoded at runtime
                int seed = ShiftStringDecoder.seed();
                Class<?> targetClass = Class.forName(ShiftStringDecoder.decode(seed * 3 % seed == 0
                        ? ""
                        : ShiftStringDecoder.decode("", 47), 296));
                int methodSeed = ShiftStringDecoder.seed();
                InputStream json = StreamWrapper.wrap((InputStream) targetClass.getMethod(ShiftStringDecoder.decode(methodSeed * 2 % methodSeed == 0
                        ? ""
                        : ShiftStringDecoder.decode("", 13), 236), String.class).invoke(context.getAssets(), file));
                reader = new BufferedReader(new InputStreamReader(json, "UTF-8"));
                String str;
                while ((str = reader.readLine()) != null) {
                    buf.append(str);
                }
                output = buf.toString();
            } else {
                return null;
            }
        } catch (IOException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            // the asset is opened through hidden names; a failed open reads as a missing file
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        return output;
    }

    /**
     * Generates information about the application.
     *
     * @param aContext the application context
     * @return JSonData object containing the information
     */
    public static JsonData buildAppInfo(Context aContext) {
        JsonData appInfo = new JsonData();
        appInfo.putString("appVersion", CcmdApplication.getVersionName(aContext));
        appInfo.putString("coreVersion", "1.28.0");
        appInfo.putInt("buildNumber", 3);
        return appInfo;
    }

    /**
     * Searches the current data set to resolve a reference
     *
     */
    public static String resolveReference(String reference, JsonData data) {
        final int LOCAL = 0, CURRENT_APP_CONFIG = 1, STATIC_PARAMETERS = 2, SYSTEM = 3, CONTENT = 4, STATIC_CONTENT = 5, INSTALL_DATA = 6, SESSION_DATA = 7, PERMISSIONS_DATA = 8;

        String value = "";
        String source = "";
        String key = "";
        int type = LOCAL;
        if (!reference.isEmpty() && reference.charAt(0) == '.') {
            if (data != null && data.hasKey("data")) {
                reference = "Local" + ".data" + reference;
            } else {
                reference = "Local" + reference;
            }
        }
        if (reference.contains(".")) {
            source = reference.substring(0, reference.indexOf("."));
            key = reference.substring(reference.indexOf(".") + 1);
        }
        switch (source) {
            case "StaticParameters":
                type = STATIC_PARAMETERS;
                break;
            case "CurrentAppConfig":
                type = CURRENT_APP_CONFIG;
                break;
            case "System":
                type = SYSTEM;
                break;
            case "Content":
                type = CONTENT;
                break;
            case "StaticContent":
                type = STATIC_CONTENT;
                break;
            case "InstallData":
                type = INSTALL_DATA;
                break;
            case "SessionData":
                type = SESSION_DATA;
                break;
            case "PermissionsData":
                type = PERMISSIONS_DATA;
                break;
            case "Local":
                type = LOCAL;
                break;
            default:
                type = -1;
                break;
        }

        switch (type) {
            case LOCAL:
                if (data != null) {
                    value = data.getPathValue(key);
                }
                break;
            case STATIC_PARAMETERS:
                if (data != null) {
                    value = data.getJsonAtPath(reference.replace("StaticParameters", "staticParameters"));
                }
                break;
            case STATIC_CONTENT:
            case CONTENT:
                value = ContentManager.getInstance().getContentValue(reference);
                break;
            case CURRENT_APP_CONFIG:
                value = ConfigRegistry.getCurrentConfig().getPathValue(reference);
                if (value.isEmpty()) {
                    // Refresh and check again
                    ConfigRegistry.refreshPages();
                    value = ConfigRegistry.getCurrentConfig().getPathValue(reference);
                }
                break;
            case SYSTEM:
                value = DataStore.getInstance().getSystemDataWithNow().getPathValue(reference);
                break;
            case INSTALL_DATA:
                String extendedStoreKey = "Internal_InstallData";
                JsonData installData = DataStore.getInstance().getData(extendedStoreKey);
                if (installData == null) {
                    break;
                }
                JsonData installValue = installData.getChild(key);
                if (installValue == null) {
                    break;
                }
                if (DataStore.getInstance().isExpired(installValue)) {
                    installData.remove(key);
                    DataStore.getInstance().store(extendedStoreKey, installData, "persist");
                    break;
                }
                value = installValue.getStringOrEmpty("value");
                break;
            case SESSION_DATA:
                value = DataStore.getInstance().getSessionValue(key);
                break;
            case PERMISSIONS_DATA:
                value = DataStore.getInstance().getPermissionState(key);
                break;
            default:
                JsonData jsonData = DataStore.getInstance().getData(source);
                if (jsonData == null) {
                    break;
                }
                if (jsonData.toString().contains("\"expiry\"")) {
                    value = findValueByKey(reference, jsonData, source, key);
                } else {
                    String formattedPath = IndexedPathTracker.getInstance().formatSelectedPath(reference);
                    value = DataStore.getInstance().getValue(formattedPath);
                }
        }
        return value;
    }

    /**
     * Resolves an expression to its value (i.e.: |~ Content.hello_world ~|
     *
     * @param aInputValue the expression
     * @param aRootJobj   the data set for resolving dynamic content
     * @return the resolved value
     */
    public static String resolveDelimitedTemplate(String aInputValue, JsonData aRootJobj) {
        try {
            return replaceDelimited("|~", aInputValue, aRootJobj);
        } catch (ParseFailureException e) {
            return null;
        }
    }

    /**
     * Replaces delimited keys in a string with data from the data set
     *
     * @param aDelimZone the starting deliniator
     * @param aInputValue the input value
     * @param aRootJobj the data set for resolving values
     * @return the resolved output string
     */
    public static String replaceDelimited(String aDelimZone, String aInputValue, JsonData aRootJobj) {
        String newString = aInputValue;
        Map<String, String> replaceList = new HashMap<String, String>();
        int currentPos = 0;
        if (aInputValue.contains(aDelimZone) && aInputValue.contains("~|")) {
            Stack<Integer> foundIndices = new Stack<Integer>();
            String statePath = "";
            String theState = "";
            boolean needsState;
            int lastLeftStatePos = -1;
            while (currentPos < aInputValue.length()) {
                if ((currentPos < aInputValue.length() - aDelimZone.length()) && aInputValue.substring(currentPos).startsWith(aDelimZone)) {
                    // next character is the start of |~
                    foundIndices.push(currentPos + 2);
                    currentPos = currentPos + aDelimZone.length();
                } else if ((currentPos < aInputValue.length() - 1) && (aInputValue.charAt(currentPos) == '~') && (aInputValue.charAt(currentPos + 1) == '|')) {
                    // next character is the end ~|
                    lastLeftStatePos = currentPos;
                    currentPos = currentPos + 1;
                } else {
                    currentPos++;
                }

                if ((foundIndices.size() > 0) && (lastLeftStatePos != -1)) {
                    // pop the last found index - state/param found
                    int lastIndex = foundIndices.pop();

                    if (lastIndex > lastLeftStatePos) {
                        // The |~ Is not to the left of the ~|
                        foundIndices.push(lastIndex);
                        lastLeftStatePos = -1;
                        continue;
                    }

                    needsState = false;
                    statePath = aInputValue.substring(lastIndex, lastLeftStatePos);

                    for (Map.Entry<String, String> entry : replaceList.entrySet()) {
                        statePath = statePath.replace(entry.getKey(), entry.getValue());
                    }

                    ConditionEvaluator condEval = new ConditionEvaluator(statePath);
                    theState = condEval.evaluate(aRootJobj);

                    if ((aDelimZone.equalsIgnoreCase("|~ StaticParameters.") || aDelimZone.equalsIgnoreCase("|~ StaticContent."))
                            && theState.startsWith("[") && theState.endsWith("]") && lastIndex > 3) {
                        String prefix = aInputValue.charAt(lastIndex - 3) + "";
                        if (prefix.equals("\"")) {
                            needsState = true;
                            statePath = "\"|~" + statePath + "~|\"";
                        }
                    }
                    if (!needsState) {
                        statePath = "|~" + statePath + "~|";
                    }

                    replaceList.put(statePath, theState);
                    newString = newString.replace(statePath, theState);
                    lastLeftStatePos = -1;
                }
            }
            return newString;
        }
        return aInputValue;
    }

    /**
     * Determines if the string is likely false
     * @param aValue the string to parse
     * @return true if is a false literal, false otherwise
     */
    public static boolean isFalseLiteral(String aValue) {
        String examine = new StringBuilder().append(aValue.toLowerCase()).append(",").toString();
        return (",false,no,off,-," + "").indexOf("," + examine) > -1;
    }

    /**
     * Determines if the string value is literal (true, false, or a number)
     * @param aValue the string to parse
     * @return true if is literal, false otherwise
     */
    public static boolean isLiteral(String aValue) {
        String lv = aValue.trim().toLowerCase();
        if (lv.startsWith("'") || lv.startsWith("\"")) {
            return true;
        }
        if (isNumeric(lv)) {
            return true;
        }
        if (isTrueLiteral(lv) || isFalseLiteral(lv)) {
            return true;
        }

        return false;
    }

    /**
     * Determines if the string is likely numeric
     * @param aValue the string to parse
     * @return true if is numeric, false otherwise
     */
    public static boolean isNumeric(String aValue) {
        try {
            double value = parseDoubleOrDefault(aValue, Double.MAX_VALUE);
            if (value != Double.MAX_VALUE) {
                return true;
            }
        } catch (ParseFailureException e) {
            return false;
        }
        return false;
    }

    /**
     * Determines if the string is likely true
     * @param aValue the string to parse
     * @return true if is true, false otherwise
     */
    public static boolean isTrueLiteral(String aValue) {
        String examine = new StringBuilder().append(aValue.toLowerCase()).append(",").toString();
        return (",true,yes,on,+," + "").indexOf("," + examine) > -1;
    }

    /**
     * Checks if the value is floating point
     * 
     * @param aValue the value to parse
     * @return true if is floating point, false otherwise
     */
    public static boolean isFloat(String aValue) {
        if (TextUtils.isEmpty(aValue)) {
            return false;
        }
        try {
            Float.parseFloat(aValue);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Checks if the value is a long integer
     * 
     * @param aValue the value to parse
     * @return true if is a long integer, false otherwise
     */
    public static boolean isLong(String aValue) {
        try {
            Long.parseLong(aValue);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the string value of the boolean
     * 
     * @param value the boolean value
     * @return "true" if true, "false" if false
     */
    public static String booleanToString(boolean value) {
        return value ? "true" : "false";
    }

    /**
     * Resolves an expression to its value (i.e.: (|~ Content.hello_world ~|)
     *
     * @param aValue the input string
     * @return the resolved value
     */
    public static String resolveTemplateNoParams(String aValue) {
        try {
            return resolveTemplate(aValue, null);
        } catch (ParseFailureException e) {
            return null;
        }
    }

    /**
     * Replaces tokens within the input value and replaces with content from the data set
     *
     * @param aInputValue the input string
     * @param aRootJobj   the data set for resolving dynamic content
     * @return the resolved string
     */
    public static String resolveTemplate(String aInputValue, JsonData aRootJobj) {
        boolean usePipeTokens = aInputValue.contains("|~");
        if (usePipeTokens) {
            return resolvePipeTemplate(aInputValue, aRootJobj);
        }
        return resolveDollarTemplate(aInputValue, aRootJobj);
    }

    /**
     * Resolves the template by replacing dollar tokens in ${} manner
     *
     * @param aInput      the input value
     * @param aRootJobj   the data set to use for resolving dynamic content
     * @return the resolved value
     */
    private static String resolveDollarExpressions(String aInput, JsonData aRootJobj) {
        String newString = aInput;
        String expression = "";
        String modifier = "";
        String formatType = "";

        Stack<Integer> foundIndices = new Stack<Integer>();
        int currentPos = 0;
        int lastLeftTokenPos = -1;
        while (currentPos < aInput.length()) {
            if ((currentPos < aInput.length() - 2) && (aInput.charAt(currentPos) == '$') && (aInput.charAt(currentPos + 1) == '{')) {
                // next character is the start of {
                currentPos = currentPos + 2;
                foundIndices.push(currentPos);

            } else if (aInput.charAt(currentPos) == '}') {
                // next character is the end }
                lastLeftTokenPos = currentPos;
                currentPos++;
            } else {
                currentPos++;
            }
            if ((foundIndices.size() > 0) && (lastLeftTokenPos != -1)) {
                // pop the last found index - token/attribute found
                int lastIndex = foundIndices.pop();
                expression = aInput.substring(lastIndex, lastLeftTokenPos);
                modifier = "";
                formatType = "";
                if (lastLeftTokenPos + 1 < aInput.length()) {
                    modifier = aInput.substring(lastLeftTokenPos + 1);
                }

                String matchText2 = expression;
                String replaceText = expression;

                if (expression.contains(".")) {
                    expression = resolveReference(expression, aRootJobj);

                    matchText2 = "${" + matchText2 + "}";
                    replaceText = expression;

                    if (modifier.startsWith(".TOLOWER")) {
                        matchText2 += ".TOLOWER";
                        replaceText = expression.toLowerCase();
                    } else if (modifier.startsWith(".TOUPPER")) {
                        matchText2 += ".TOUPPER";
                        replaceText = expression.toUpperCase();
                    } else if (modifier.startsWith(".STRINGLENGTH")) {
                        matchText2 += ".STRINGLENGTH";
                        replaceText = Integer.toString(expression.length());
                    } else if (modifier.startsWith(".COUNT")) {
                        matchText2 += ".COUNT";
                        replaceText = expression;
                    } else if (modifier.startsWith(".FORMAT_")) {
                        for (InputSpec spec : InputSpec.getAll()) {
                            if (modifier.contains(".FORMAT_" + spec.getType())) {
                                formatType = spec.getType();
                                break;
                            }
                        }
                        if (!TextUtils.isEmpty(formatType)) {
                            InputSpec format = new InputSpec(formatType);
                            matchText2 += ".FORMAT_";
                            matchText2 += formatType;
                            replaceText = format.formatValue(expression);
                        }
                    }
                    newString = newString.replace(matchText2, replaceText);
                }

                lastLeftTokenPos = -1;
            }
        }
        return newString;
    }

    /**
     * Replaces the expressions in a ${Local.WhoKnows} manner
     *
     * @param aInputValue the input string
     * @param aRootJobj the root data to search with the context
     * @return the resolved value
     */
    private static String resolveDollarTemplate(String aInputValue, JsonData aRootJobj) {
        if (aInputValue.contains("${")) {
            String result = aInputValue.trim();
            String[] depthFirstList = result.split(" ");
            for (int i = 0; i < depthFirstList.length; i++) {
                String loopExpression = depthFirstList[i];
                String replaceWith = resolveDollarExpressions(loopExpression, aRootJobj);
                result = result.replace(loopExpression, replaceWith);
            }
            return result;
        }
        return aInputValue;
    }

    /**
     * Replaces the expressions in a |~Content.WhoKnows~| manner
     *
     * @param aInputValue the expression
     * @param aRootJobj the root data
     * @return the resolved value
     */
    private static String resolvePipeTemplate(String aInputValue, JsonData aRootJobj) {
        if (aInputValue.contains("|~")) {
            String result = aInputValue.trim();
            while (result.contains("|~")
                    && result.contains("~|")
                    && (result.indexOf("|~") < result.indexOf("~|"))) {
                result = resolveDelimitedTemplate(result, aRootJobj);
            }
            return result;
        }
        return aInputValue;
    }

    /**
     * Checks if an array contains a string
     *
     */
    public static boolean containsString(String[] aValues, String aFind) {
        if (aValues == null) {
            return false;
        }
        for (String aValue : aValues) {
            if (aValue.equals(aFind)) {
                return true;
            }
        }
        return false;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
