/*
 * Wraps an org.json JSONObject with typed reads, writes, merges and navigation by dotted paths
 * such as "a.items[2].name". Path methods split on dots and walk nested objects; a bracket segment
 * chooses an array element by number, or by "selected", where IndexedPathTracker supplies the
 * index text for the path prefix. Readers catch JSON errors and return a fallback (null, "", 0, -1
 * or false) instead of throwing. Children, list items and stored values are shared by reference,
 * so writes through them change this object, while copy() gives an independent one. The static
 * helpers walk objects that DataStore holds by name and write into them in place.
 */
package app.data;

import android.text.TextUtils;

import app.util.ColorValue;
import app.util.SizeValue;
import app.util.GradientBuilder;
import app.util.Logger;
import com.quaridor.ccmd.data.tools.ExpressionUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonData {
    public static final String TAG = "m1.p";

    /**
     * The wrapped object. It is null when built from an empty string or from text not starting
     * with "{", which is why most readers check it first. It is handed out by reference through
     * getJson, getChild and getDataList.
     */
    JSONObject json;

    /**
     * Only text beginning with "{" is parsed. A top-level array such as "[1,2]", or text with
     * leading whitespace, leaves json null without logging. Parse failures are logged and also
     * leave json null.
     */
    public JsonData(String dataString) {
        if (TextUtils.isEmpty(dataString)) {
            return;
        }
        try {
            if (dataString.startsWith("{"))
                json = new JSONObject(dataString);
        } catch (Exception e) {
            Logger.e(TAG, "Exception on Data(String dataString): " + e.getMessage());
            json = null;
        }
    }

    /**
     * Wraps the given object without copying it, so both holders see the same changes. A null
     * argument gives an instance whose readers return their no-object fallbacks.
     */
    public JsonData(JSONObject json) {
        this.json = json;
    }

    /**
     * Builds a one-key object around the array so list readers such as getDataList can be applied
     * to it; getListAtPath does this under the key "listData". putOpt skips the put when the name
     * or the array is null, which leaves an empty object.
     */
    public JsonData(String name, JSONArray jsonArray) {
        json = new JSONObject();
        try {
            json.putOpt(name, jsonArray);
        } catch (Exception e) {
            Logger.e(TAG, "Exception on Data(String name, JSONArray jsonArray): " + e.getMessage());
        }
    }

    public JsonData() {
        json = new JSONObject();
    }

    /**
     * Returns the live object, not a copy, so edits made through it show up here.
     */
    public JSONObject getJson() {
        return json;
    }

    /**
     * Returns a new object holding the values of the keys found in the map, stored under the mapped names.
     */
    public JsonData renameKeys(Map<String, String> map) {
        // Only keys present in the map are carried over; all others are dropped. Values are
        // shared, not copied. For example {"a":1,"b":2} with the map {a→x} gives {"x":1}. If two
        // source keys map to the same name, whichever is iterated later overwrites the other.
        Iterator<String> iter = json.keys();
        JSONObject mapped = new JSONObject();
        while (iter.hasNext()) {
            String key = iter.next();
            if (map.containsKey(key)) {
                try {
                    mapped.put(map.get(key), json.get(key));
                } catch (JSONException e) {
                    Logger.e(TAG, "renameKeys JSON Exception : " + e.getMessage());
                }
            }
        }
        return new JsonData(mapped);
    }

    /**
     * Arrays are appended (append true), so merging {"l":[1]} into {"l":[1,2]} gives [1,2,1].
     * deepMerge handles JSONException itself; this catch covers ContentSaveException only.
     */
    public boolean merge(JsonData data) {
        try {
            return deepMerge(data, true);
        } catch (ContentSaveException e) {
            return false;
        }
    }

    /**
     * Walks the incoming keys like deepMerge, but an array present on both sides is replaced whole
     * instead of combined. Keys found only in this object are kept. A JSON error is logged and
     * returns false, with the keys handled before it left changed.
     */
    public boolean deepReplace(JsonData json) {
        try {
            Iterator<String> iter = json.json.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object value = json.json.get(key);
                if (!this.json.has(key)) {
                    this.json.put(key, value);
                } else {
                    if (value instanceof JSONObject) {
                        JSONObject valueJson = (JSONObject) value;
                        // As in deepMerge, the recursion edits the shared nested object in place,
                        // and an incoming object is skipped when the existing value is not an
                        // object.
                        JsonData child = getChild(key);
                        if (child != null) {
                            child.deepReplace(new JsonData(valueJson));
                        }
                        continue;
                    }

                    // The incoming array is stored by reference, so later changes to it by the
                    // caller also appear here.
                    if (value instanceof JSONArray) {
                        this.json.put(key, (JSONArray) value);
                        continue;
                    }

                    this.json.put(key, value);
                }
            }
            return true;
        } catch (JSONException e) {
            Logger.e(TAG, "Error on deepReplace : " + e.getMessage());
        }
        return false;
    }


    /**
     * New keys are added, nested objects recurse, arrays are combined and any other value
     * overwrites. If a JSON error stops the walk, it is logged and false is returned, and keys
     * handled before the error stay changed.
     */
    public boolean deepMerge(JsonData json, boolean append) {
        try {
            Iterator<String> iter = json.json.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object value = json.json.get(key);
                if (!this.json.has(key)) {
                    // A new key takes the incoming value by reference, including whole objects and
                    // arrays.
                    this.json.put(key, value);
                } else {
                    if (value instanceof JSONObject) {
                        JSONObject valueJson = (JSONObject) value;
                        // getChild wraps the same nested JSONObject, so the recursive merge edits
                        // this object directly. If the existing value is not an object, the
                        // incoming object is dropped and the old value kept.
                        JsonData child = getChild(key);
                        if (child != null) {
                            child.deepMerge(new JsonData(valueJson), append);
                        }
                        continue;
                    }

                    if (value instanceof JSONArray) {
                        final JSONArray valueArray = (JSONArray) value;
                        // optJSONArray returns the existing array itself, so items are added to it
                        // in place. If the key holds a non-array such as a string, a fresh array
                        // replaces it and receives only the incoming items.
                        final JSONArray list = this.json.optJSONArray(key) != null ? this.json.optJSONArray(key) : new JSONArray();
                        if (append) {
                            for (int i = 0; i < valueArray.length(); i++) {
                                list.put(valueArray.get(i));
                            }
                        } else {
                            // Duplicates are judged by toString text, so 1 and "1" count as equal,
                            // and objects compare by their serialized text. The set is not updated
                            // as items are added: existing [1,2] merged with incoming [2,3,3]
                            // gives [1,2,3,3].
                            final Set<String> values = new HashSet<>();
                            for (int i = 0; i < list.length(); i++) {
                                values.add(list.get(i).toString());
                            }
                            for (int i = 0; i < valueArray.length(); i++) {
                                String str = valueArray.get(i).toString();
                                if (!values.contains(str)) {
                                    list.put(valueArray.get(i));
                                }
                            }
                        }
                        this.json.put(key, list);
                        continue;
                    }

                    // Strings, numbers, booleans and JSONObject.NULL overwrite the existing value,
                    // even when that value is an object or an array.
                    this.json.put(key, value);
                }
            }
            return true;
        } catch (JSONException e) {
            Logger.e(TAG, "Error on deepMerge : " + e.getMessage());
        }
        return false;
    }

    /**
     * Looks at a top-level key only. Dots are not interpreted, and a key holding JSONObject.NULL
     * still counts as present.
     */
    public boolean hasKey(String path) {
        try {
            if (json == null) return false;
            return json.has(path);
        } catch (ContentSaveException e) {
            return false;
        }
    }

    /**
     * A missing key gives defaultValue, and a non-string value is returned as its text. With no
     * object at all, the result is null rather than defaultValue.
     */
    public String getStringOrDefault(String path, String defaultValue) {
        try {
            if (json == null) return null;

            return json.optString(path, defaultValue);

        } catch (ContentSaveException e) {
            return null;
        }
    }

    /**
     * Reads through the text form, so both 2.5 and "2.5" give 2.5f. A missing key, empty text,
     * unparsable text or no object all give 0.0f.
     */
    public float getFloat(String path) {
        float f = 0.0f;
        try {
            String value = getStringOrDefault(path, "");
            if (TextUtils.isEmpty(value)) {
                return f;
            }
            f = Float.parseFloat(value);
        } catch (ContentSaveException e) {
        } catch (NumberFormatException e) {
        }
        return f;
    }

    public boolean getBooleanOrDefault(String path, boolean defaultValue) {
        try {
            // With no object the result is false, whatever defaultValue is.
            if (json == null) return false;

            return json.optBoolean(path, defaultValue);

        } catch (ContentSaveException e) {
            return false;
        }
    }

    public boolean getBoolean(String path) {
        try {
            if (json == null) return false;

            return json.optBoolean(path);

        } catch (ContentSaveException e) {
            return false;
        }
    }

    /**
     * True when there is no object, for JSONObject.NULL, and for any value whose text is "null" in
     * any case, such as the string "NULL". A missing key makes get throw; that is logged and the
     * result is false.
     */
    public boolean isNullValue(String path) {
        if (json == null) return true;
        boolean result = false;

        try {
            Object val = json.get(path);
            if (val == JSONObject.NULL){
                return true;
            }
            result = val.toString().equalsIgnoreCase("null");
        }
        catch (JSONException e) {
            Logger.e(TAG,"JSONException = " + e.getMessage());
        }

        return result;

    }

    /**
     * Emptiness is tested by serializing the whole object, so the cost grows with its size. A
     * ConcurrentModificationException raised by a write during serialization is logged, reported
     * to the crash log and counted as not empty.
     */
    public boolean isEmpty() {

        if (json == null) return true;
        try {

            String jsonString = json.toString();
            if (TextUtils.isEmpty(jsonString)) {
                return true;
            }

            if (jsonString.equalsIgnoreCase("{}")) {
                return true;
            }

            return false;
        } catch (ConcurrentModificationException e) {
            Logger.d(TAG, "Data.isEmpty() - JSONObject.toString() : ConcurrentModificationException : " + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    /**
     * @param value = Double Value
     */
    public void putDouble(String path, Double value) {
        // The key is stored verbatim, dots included: "a.b" becomes one key, not a nesting.
        // Non-finite values make put throw, and the exception is swallowed, so nothing is stored.
        // A null value removes the key.
        try {
            json.put(path, value);
        } catch (JSONException e) {
        }
    }

    /**
     * Goes through setValueAtPath, which splits on dots and creates missing intermediate objects.
     * Errors there are swallowed.
     */
    public void putDoubleAtPath(String path, Double value) {
        try {
            setValueAtPath(path, value);
        } catch (ContentSaveException e) {
        }
    }

    /**
     * @param value = Int Value
     */
    public void putInt(String path, int value) {
        // Top-level key only; use putIntAtPath to write below nested objects.
        try {
            json.put(path, value);
        } catch (JSONException e) {
        }
    }

    public void putIntAtPath(String path, int value) {
        try {
            setValueAtPath(path, value);
        } catch (ContentSaveException e) {
        }
    }

    /**
     * @param value = String Value
     */
    public void putString(String path, String value) {
        try {
            json.put(path, value);
        } catch (JSONException e) {
        }
    }

    /**
     * Nested counterpart of putString. When a string is met part-way down the path, that string
     * itself is overwritten (see setValueAtPath).
     */
    public void putStringAtPath(String path, String value) {
        try {
            setValueAtPath(path, value);
        } catch (ContentSaveException e) {
        }
    }

    /**
     * @param value = Boolean Value
     */
    public void putBoolean(String path, boolean value) {
        try {
            json.put(path, value);
        } catch (JSONException e) {
        }
    }

    public void putLong(String path, long value) {
        try {
            json.put(path, value);
        } catch (JSONException e) {
        }
    }

    /**
     * Stores any value; a JsonData is stored as its object.
     */
    public void put(String path, Object value) {
        try {
            // Both branches store by reference, so later changes to a stored JsonData or container
            // show up here.
            json.put(path, value instanceof JsonData ? ((JsonData) value).json : value);
        } catch (JSONException e) {
        }
    }

    /**
     * Stores the child's own object, so writes made later through value appear in this object.
     */
    public void putChild(String path, JsonData value) {
        try {
            json.put(path, value.json);
        } catch (JSONException e) {
        }
    }

    /**
     * A missing key gives defaultValue, and a stored 2.9 reads as 2. With no object the result is
     * -1, not defaultValue.
     */
    public int getInt(String path, int defaultValue) {
        try {
            if (json == null) return -1;

            return json.optInt(path, defaultValue);

        } catch (ContentSaveException e) {
            return 0;
        }
    }

    /**
     * A missing key gives 0; with no object the result is -1.
     */
    public long getLong(String path) {
        try {
            if (json == null) return -1;

            return json.optLong(path);
        } catch (ContentSaveException e) {
            return 0;
        }
    }

    /**
     * -1.0 is returned both when there is no object and when the key is missing or cannot be read
     * as a number.
     */
    public Double getDouble(String path) {
        try {
            if (json == null) return -1.0;
            return json.optDouble(path, -1.0);
        } catch (ContentSaveException e) {
            return null;
        }
    }

    /**
     * Null when the value is missing or not a number.
     */
    public Number getNumber(String path) {
        // Only stored Number instances count; the string "5" gives null.
        if (json == null) return null;
        Object value = json.opt(path);
        return value instanceof Number ? (Number) value : null;
    }

    public boolean isString(String path) {
        // Tests the stored type only, with no conversion: 5 is a number and "5" is a string.
        return json != null && json.opt(path) instanceof String;
    }

    public boolean isNumber(String path) {
        return json != null && json.opt(path) instanceof Number;
    }

    public String getStringOrEmpty(String path) {
        try {
            return getStringOrDefault(path, "");
        } catch (ContentSaveException e) {
            return null;
        }
    }

    /**
     * When the key is missing, ColorValue receives the literal "NOTSET" together with
     * defaultValue; what it makes of them is decided in ColorValue.
     */
    public ColorValue getColorValue(String path, String defaultValue) {
        try {
            if (json == null) return null;

            return new ColorValue(json.optString(path, "NOTSET"), defaultValue);

        } catch (ContentSaveException e) {
            return null;
        }
    }

    public SizeValue getSize(String path, String defaultValue) {
        try {
            if (json == null) return null;

            // size can be null only when the key is missing and defaultValue is itself null.
            final String size = json.optString(path, defaultValue);
            if (size == null)
                return null;

            return new SizeValue(size);

        } catch (ContentSaveException e) {
            return null;
        }
    }

    public GradientBuilder getColor(String path) {
        try {
            if (json == null)
                return null;

            // These checks are on the key name, not the stored value: an empty key, or one equal
            // to "Transparent" in any case, gives null without reading.
            if (TextUtils.isEmpty(path) || path.equalsIgnoreCase("Transparent"))
                return null;

            return new GradientBuilder(json.optString(path, "NOTSET"));

        } catch (ContentSaveException e) {
            return null;
        }
    }

    /**
     * Looks at a top-level key and its first element only, and needs a non-null object. A
     * single-element array of objects gives false: [{…}] is false while [{…},{…}] is true.
     */
    public boolean isObjectArray(String path) {

        try {
            if (json.has(path)) {
                Object jsonObj = json.get(path);
                if (jsonObj instanceof JSONArray) {
                    if (((JSONArray) jsonObj).length() > 1 && ((JSONArray) jsonObj).opt(0) instanceof JSONObject) {
                        return true;
                    }
                    if (((JSONArray) jsonObj).length() > 1 && ((JSONArray) jsonObj).opt(0) instanceof String) {
                        return false;
                    }
                } else if (jsonObj instanceof JSONObject) {
                    return false;
                }
            }

        } catch (JSONException e) {
            Logger.e(TAG, "JSONException on getData : " + e.getMessage());
        }
        return false;
    }

    /**
     * Needs at least one element whose first item is a String. ["a"] gives true, while [] and [1]
     * give false.
     */
    public boolean isStringArray(String path) {
        try {
            if (json.has(path)) {
                Object jsonObj = json.get(path);
                if (jsonObj instanceof JSONArray) {
                    if (((JSONArray) jsonObj).length() >= 1 && ((JSONArray) jsonObj).opt(0) instanceof JSONObject) {
                        return false;
                    }
                    if (((JSONArray) jsonObj).length() >= 1 && ((JSONArray) jsonObj).opt(0) instanceof String) {
                        return true;
                    }
                } else if (jsonObj instanceof JSONObject) {
                    return false;
                }
            }

        } catch (JSONException e) {
            Logger.e(TAG, "JSONException on getData : " + e.getMessage());
        }
        return false;
    }

    /**
     * True only when the top-level key holds a JSONArray. Missing keys and every other type give
     * false.
     */
    public boolean isArray(String path) {

        try {
            if (json.has(path)) {
                Object jsonObj = json.get(path);
                if (jsonObj instanceof JSONArray) {
                    return true;
                } else if (jsonObj instanceof JSONObject) {
                    return false;
                }
            }

        } catch (JSONException e) {
            Logger.e(TAG, "JSONException on getData : " + e.getMessage());
        }
        return false;
    }

    /**
     * For a dotted path, the text of the parent is fetched and reparsed, and the last segment is
     * then checked there. For example "a.b.list" resolves "a.b" through getJsonAtPath, then runs
     * isArray("list") on the result.
     */
    public boolean isArrayAtPath(String path) {
        try {
            if (json == null || path == null || path.isEmpty()) return false;
            if (path.contains(".")) {
                String[] split = path.split("\\.");
                String lastElement = split[split.length - 1];
                String newPath = path.replace("." + lastElement, "");
                String parentPath = getJsonAtPath(newPath);
                if (parentPath == null || parentPath.isEmpty()) return false;

                JsonData parentJson = new JsonData(parentPath);
                boolean elementIsArray = parentJson.isArray(split[split.length - 1]);

                return elementIsArray;
            } else return isArray(path);
        } catch (ContentSaveException e) {
        }
        return false;
    }

    /**
     * Non-string items come back as their text, and JSONObject.NULL items as "null". A missing or
     * non-array key gives an empty list; null is returned only when there is no object.
     */
    public ArrayList<String> getStringList(String path) {
        try {
            if (json == null) return null;

            JSONArray jsonArr = json.optJSONArray(path);

            ArrayList<String> list = new ArrayList<>();

            if (jsonArr != null) {

                for (int i = 0; i < jsonArr.length(); i++) {

                    list.add(jsonArr.optString(i));
                }

            }
            return list;
        } catch (ContentSaveException e) {
            return null;
        }
    }

    /**
     * Returns the object's own key iterator, not a snapshot.
     */
    public Iterator<String> getKeys() {
        try {
            if (json == null) return null;
            return json.keys();
        } catch (ContentSaveException e) {
            return null;
        }
    }

    /**
     * Returns a key only when the object has exactly one: {"a":…} gives "a", while {} and
     * {"a":…,"b":…} both give "".
     */
    public String firstKey() {
        try {
            JSONArray jsonArr = json.names();
            if (jsonArr == null)
                return "";

            if (jsonArr.length() == 0 || jsonArr.length() > 1)
                return "";

            return jsonArr.optString(0);
        } catch (ContentSaveException e) {
            return null;
        }
    }


    /**
     * Counts keys by walking the iterator once. No object gives 0.
     */
    public int getKeyCount() {
        try {
            if (json == null) return 0;

            int i = 0;
            for (Iterator<String> iter = json.keys(); iter.hasNext(); i++) {
                iter.next();
            }
            return i;
        } catch (ContentSaveException e) {
            return 0;
        }
    }

    /**
     * Copies every top-level entry of the given data into this one.
     */
    public boolean copyAllFrom(JsonData data) {
        // A shallow copy: values are shared by reference and existing keys are overwritten. If an
        // error stops the loop, false is returned with the keys already copied left in place.
        try {
            Iterator<String> iter = data.json.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                json.put(key, data.json.get(key));
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public List<JsonData> getChildren() {
        try {
            // Reads the top-level "children" array through getDataList.
            return getDataList("children");
        } catch (ContentSaveException e) {
            return null;
        }
    }

    /**
     * Elements that are not objects become JsonData with a null json. A missing or non-array key
     * gives an empty list.
     */
    public List<JsonData> getDataList(String path) {
        // Each element wraps the array's own JSONObject, so edits to the returned items change
        // this object.
        try {
            if (json == null) return null;

            JSONArray jsonArr = json.optJSONArray(path);

            List<JsonData> list = new ArrayList<>();
            if (jsonArr != null) {

                for (int i = 0; i < jsonArr.length(); i++) {
                    list.add(new JsonData(jsonArr.optJSONObject(i)));
                }
            }
            return list;
        } catch (ContentSaveException e) {
            return null;
        }
    }

    /**
     * Returns the objects of the array that the path ends on, or an empty list in every other
     * case, including no object, a missing key, a path ending on an object or scalar, and any JSON
     * error.
     */
    public List<JsonData> getListAtPath(String path) {
        List<JsonData> list = new ArrayList<>();
        if (json == null) return list;
        try {
            String[] pathSplit = path.split("\\.");
            JSONObject previous = json;
            String lastElement = "";
            // index keeps the last bracket number seen (0 when none). An array met on a segment
            // without brackets is entered at that earlier index.
            int index = 0;
            for (int i = 0; i < pathSplit.length; i++) {
                lastElement = pathSplit[i];
                if (lastElement.contains("[")) {
                    int pos = lastElement.indexOf('[');
                    // The index text is read from just after "[" up to the last character, so the
                    // segment is expected to end with "]": "items[3]" gives the name "items" and
                    // the text "3".
                    String value = lastElement.substring(pos + 1, lastElement.length() - 1);
                    lastElement = lastElement.substring(0, pos);
                    // For "selected", the tracker is asked with the path prefix up to and
                    // including this segment, e.g. "a.items[selected]". Empty text means nothing
                    // is selected and gives the empty list; text not accepted by isNumeric leaves
                    // index unchanged.
                    if (!ExpressionUtils.isNumeric(value) && value.equalsIgnoreCase("selected")) {
                        value = joinPathSegments(pathSplit, i);
                        value = IndexedPathTracker.getInstance().getValueText(value);
                        if (TextUtils.isEmpty(value)) return list;
                    }

                    if (ExpressionUtils.isNumeric(value))
                        index = Integer.parseInt(value);

                }
                if (previous.has(lastElement)) {
                    if (previous.get(lastElement) instanceof JSONObject) {
                        previous = (JSONObject) (previous.get(lastElement));
                    } else if (previous.get(lastElement) instanceof JSONArray) {

                        JSONArray jsonArray = previous.getJSONArray(lastElement);

                        // as is the final path segment, and childPath is its name with a trailing
                        // numeric bracket removed, e.g. "items[2]" gives "items".
                        String as = pathSplit[pathSplit.length - 1];
                        String childPath = "";
                        if (as.contains("[")) {
                            Matcher m = Pattern.compile("\\[[0-9]*\\]$").matcher(as);
                            if (m.find()) {
                                childPath = as.replace(m.group(0), "");
                            }
                        }
                        // The array is the target when the final segment names it, either bare or
                        // with a numeric bracket at the end of the path. "a.items" and
                        // "a.items[2]" both return every element; the number does not narrow the
                        // list.
                        if ((path.matches(".*\\[[0-9]*\\]$") && childPath.equals(lastElement)) || lastElement.equals(as)) {
                            return new JsonData("listData", jsonArray).getDataList("listData");

                        } else {
                            // An array part-way down the path is entered at index. A non-object
                            // element or an index out of range throws, and the catch returns the
                            // empty list.
                            previous = jsonArray.getJSONObject(index);
                        }

                    }
                } else {
                    return list;
                }
            }
            return list;
        } catch (JSONException e) {

            return list;
        }
    }

    /**
     * Resolves a dotted path (with optional [index] or [selected] segments) and returns the JSON text found there.
     */
    public String getJsonAtPath(String path) {
        if (json == null) return "";
        try {
            String[] pathSplit = path.split("\\.");
            JSONObject previous = json;
            String lastElement = "";
            // index starts at -1 here, so an array reached with no bracket number returns as a
            // whole.
            int index = -1;
            for (int i = 0; i < pathSplit.length; i++) {
                String element = pathSplit[i];
                if (element.contains("[")) {
                    int pos = element.indexOf('[');
                    String value = element.substring(pos + 1, element.length() - 1);
                    element = element.substring(0, pos);

                    if (!ExpressionUtils.isNumeric(value) && value.equalsIgnoreCase("selected")) {
                        value = joinPathSegments(pathSplit, i);
                        value = IndexedPathTracker.getInstance().getValueText(value);
                        if (TextUtils.isEmpty(value)) return "";
                    }

                    if (ExpressionUtils.isNumeric(value))
                        index = Integer.parseInt(value);
                }
                // A segment naming a missing key is skipped: previous and lastElement stay as they
                // were and the walk continues with the next segment.
                if (previous.has(element)) {
                    if (previous.get(element) instanceof JSONObject) {
                        previous = (JSONObject) (previous.get(element));

                        // A path that ends on an object returns that object's JSON text.
                        if (i + 1 == pathSplit.length) {
                            return previous.toString();
                        }
                    } else if (previous.get(element) instanceof JSONArray) {

                        JSONArray jsonArray = previous.getJSONArray(element);

                        String as = pathSplit[pathSplit.length - 1];
                        String childPath = "";
                        if (as.contains("[")) {
                            Matcher m = Pattern.compile("\\[[0-9]*\\]$").matcher(as);
                            if (m.find()) {
                                childPath = as.replace(m.group(0), "");
                            }
                        }
                        // Same target test as getListAtPath. For {"l":[{"x":1},{"x":2}]}, "l"
                        // returns the whole array text and "l[1]" returns {"x":2}. An element of a
                        // string array is returned raw.
                        if ((path.matches(".*\\[[0-9]*\\]$") && childPath.equals(element)) || element.equals(as)) {
                            if (index < 0)
                                return jsonArray.toString();
                            // Arrays whose first item is neither an object nor a string fall
                            // through; lastElement is then set to the array's name, and the final
                            // read returns the array's text.
                            if (jsonArray.length() > 0 && jsonArray.get(0) instanceof JSONObject) {

                                return jsonArray.getJSONObject(index).toString();
                            } else if (jsonArray.length() > 0 && jsonArray.get(0) instanceof String) {

                                return jsonArray.getString(index);
                            }
                        } else {
                            // Entering an array part-way down needs an index from an earlier
                            // bracket. With index still -1, getJSONObject throws and the result is
                            // "".
                            previous = jsonArray.getJSONObject(index);
                        }

                    } else if (previous.get(element) instanceof String) {
                        // A string ends the walk at once, wherever it appears, with each double
                        // quote escaped: say "hi" becomes say \"hi\".
                        return previous.get(element).toString().replaceAll("\"", "\\\\\"");

                    }
                    // lastElement is updated only for keys that exist, so it names the last value
                    // actually reached.
                    lastElement = element;
                }
            }
            // get throws on a missing key, including when lastElement is still "", and the catch
            // turns that into "".
            if (previous.get(lastElement) != null) {
                if (previous.get(lastElement) instanceof String) {
                    return previous.get(lastElement).toString().replaceAll("\"", "\\\\\"");
                }
                // Whole doubles drop their fraction: 3.0 gives "3", while 2.5 stays "2.5". Other
                // types use String.valueOf.
                if (previous.get(lastElement) instanceof Double) {
                    Double d = (Double) (previous.get(lastElement));

                    if (d == Math.floor(d) && !Double.isInfinite(d)) {
                        return String.valueOf(d.longValue());
                    }

                    return String.valueOf(d);
                }
                return String.valueOf(previous.get(lastElement));
            }

            return "";
        } catch (JSONException e) {

            return "";
        }
    }

    /**
     * Rebuilds the dotted path from segment 0 through endIndex inclusive, keeping brackets, e.g.
     * (["a","b[selected]","c"], 1) gives "a.b[selected]". This text is the key the tracker is
     * asked with.
     */
    private String joinPathSegments(String[] segments, int endIndex) {
        String value = "";
        for (int j = 0; j <= endIndex; j++) {
            value += segments[j];
            if (j != endIndex)
                value += ".";
        }
        return value;
    }

    /**
     * Resolves a dotted path and returns the plain value found there; for arrays this may be their length.
     */
    public String getPathValue(String path) {
        // Unlike getJsonAtPath, index defaults to 0, a path ending on an array may yield its
        // length, and a missing first segment is skipped instead of ending the walk.
        if (json == null) return "";
        try {
            String[] pathSplit = path.split("\\.");
            JSONObject previous = json;
            String lastElement = "";
            int index = 0;
            for (int i = 0; i < pathSplit.length; i++) {
                lastElement = pathSplit[i];
                if (lastElement.contains("[")) {
                    int pos = lastElement.indexOf('[');
                    String value = lastElement.substring(pos + 1, lastElement.length() - 1);
                    lastElement = lastElement.substring(0, pos);

                    if (!ExpressionUtils.isNumeric(value) && value.equalsIgnoreCase("selected")) {
                        value = joinPathSegments(pathSplit, i);
                        value = IndexedPathTracker.getInstance().getValueText(value);
                        if (TextUtils.isEmpty(value)) return "";
                    }

                    if (ExpressionUtils.isNumeric(value))
                        index = Integer.parseInt(value);

                }
                if (previous.has(lastElement)) {
                    if (previous.get(lastElement) instanceof JSONObject) {
                        previous = (JSONObject) (previous.get(lastElement));

                    } else if (previous.get(lastElement) instanceof JSONArray) {

                        JSONArray jsonArray = previous.getJSONArray(lastElement);

                        String as = pathSplit[pathSplit.length - 1];
                        String childPath = "";
                        if (as.contains("[")) {
                            Matcher m = Pattern.compile("\\[[0-9]*\\]$").matcher(as);
                            if (m.find()) {
                                childPath = as.replace(m.group(0), "");
                            }
                        }
                        if ((path.matches(".*\\[[0-9]*\\]$") && childPath.equals(lastElement)) || lastElement.equals(as)) {
                            // For string arrays a trailing bracket picks an element and a bare
                            // name gives the count: with {"tags":["x","y"]}, "tags[1]" gives "y"
                            // and "tags" gives "2".
                            if (jsonArray.length() > 0 && jsonArray.get(0) instanceof String) {
                                if (path.endsWith("]")) {
                                    return jsonArray.getString(index);
                                } else {
                                    return "" + jsonArray.length();
                                }
                            } else if (path.endsWith("]") && as.contains("[")) {
                                // With a trailing bracket, an object element returns its JSON
                                // text; any other element type gives the array length instead.
                                Object oj = (jsonArray.get(index));
                                if (oj instanceof JSONObject) {

                                    return oj.toString();

                                } else {
                                    return "" + jsonArray.length();
                                }
                            } else {

                                // A bare name on a non-string array gives its size, e.g. "items"
                                // with two objects gives "2".
                                return "" + jsonArray.length();
                            }


                        } else {
                            // An array part-way down is entered at index, which defaults to 0; a
                            // non-object element throws and the result is "".
                            previous = jsonArray.getJSONObject(index);
                        }

                    } else if (previous.get(lastElement) instanceof String) {
                        return previous.get(lastElement).toString().replaceAll("\"", "\\\\\"");

                    } else if (previous.isNull(lastElement)) {
                        // JSONObject.NULL met anywhere on the path gives "".
                        return "";
                    }
                } else {
                    // A missing first segment is skipped with lastElement cleared, so the rest
                    // resolves from the root: "g.a" on {"a":5} gives "5". A missing later segment
                    // gives "".
                    if (i <= 0) {
                        lastElement = "";
                        continue;
                    }
                    return "";
                }
            }

            // Final read after the walk: strings are quote-escaped, whole doubles lose ".0", and
            // other values use String.valueOf.
            if (previous.has(lastElement)) {
                if (!TextUtils.isEmpty(lastElement) && previous.get(lastElement) != null) {
                    if (previous.get(lastElement) instanceof String) {
                        return previous.get(lastElement).toString().replaceAll("\"", "\\\\\"");
                    } else if (previous.get(lastElement) instanceof Double) {
                        Double d = (Double) (previous.get(lastElement));

                        if (d == Math.floor(d) && !Double.isInfinite(d)) {
                            return String.valueOf(d.longValue());
                        }

                        return String.valueOf(d);
                    } else {
                        return String.valueOf(previous.get(lastElement));
                    }
                } else {
                    return "";
                }
            } else {
                // When lastElement is not a key of previous, as when the path ended by stepping
                // into an object, that object's own JSON text is returned.
                if (!TextUtils.isEmpty((lastElement))) {

                    return previous.toString();

                } else {
                    return "";
                }
            }
        } catch (JSONException e) {

            return "";
        }

    }

    /**
     * Stores a value at a dotted path, creating missing intermediate objects.
     */
    private void setValueAtPath(String path, Object value) {
        // Unlike the readers, this creates missing intermediate objects: {} with "a.b.c"=1 becomes
        // {"a":{"b":{"c":1}}}. All JSON errors are swallowed, so a failed write leaves no sign.
        if (json == null) return;
        try {
            String[] pathSplit = path.split("\\.");
            JSONObject previous = json;
            String lastElement = "";
            // index defaults to 0 and keeps the last bracket number, as in the readers.
            int index = 0;

            for (int i = 0; i < pathSplit.length; i++) {
                lastElement = pathSplit[i];
                if (lastElement.contains("[")) {
                    int pos = lastElement.indexOf('[');
                    String value1 = lastElement.substring(pos + 1, lastElement.length() - 1);
                    lastElement = lastElement.substring(0, pos);

                    if (!ExpressionUtils.isNumeric(value1) && value1.equalsIgnoreCase("selected")) {
                        value1 = joinPathSegments(pathSplit, i);
                        value1 = IndexedPathTracker.getInstance().getValueText(value1);
                        // An empty selection writes nothing.
                        if (TextUtils.isEmpty(value1)) return;
                    }

                    if (ExpressionUtils.isNumeric(value1))
                        index = Integer.parseInt(value1);
                }
                if (previous.has(lastElement)) {
                    if (previous.get(lastElement) instanceof JSONObject) {
                        previous = (JSONObject) (previous.get(lastElement));

                    } else if (previous.get(lastElement) instanceof JSONArray) {

                        String as = pathSplit[pathSplit.length - 1];
                        String childPath = "";
                        if (as.contains("[")) {
                            Matcher m = Pattern.compile("\\[[0-9]*\\]$").matcher(as);
                            if (m.find()) {
                                childPath = as.replace(m.group(0), "");
                            }
                        }
                        JSONArray jsonArray = previous.getJSONArray(lastElement);
                        // A path ending on an array writes nothing here; putListAtPath is the
                        // method that replaces arrays.
                        if ((path.matches(".*\\[[0-9]*\\]$") && childPath.equals(lastElement)) || lastElement.equals(as)) {
                            return;
                        } else {
                            previous = jsonArray.getJSONObject(index);
                        }

                    } else if (previous.get(lastElement) instanceof String) {
                        // A string met on the way is overwritten and the walk stops there, even
                        // part-way: setting "a.b" when "a" holds "x" sets "a" itself.
                        previous.put(lastElement, value);
                        return;
                    }
                } else {
                    // Only intermediate segments are created here; the final key is written after
                    // the loop. Numbers or booleans met part-way are not entered, so later
                    // segments are written into the same object.
                    if(i+1<pathSplit.length)
                    {
                        previous.put(lastElement, new JSONObject());
                        previous=  (JSONObject) previous.get(lastElement);
                    }

                }
            }
            // If the final segment named an existing object, the walk has already stepped into it,
            // so the value lands under the same name inside it: setting "a.b" when b is an object
            // sets b.b.
            previous.put(lastElement, value);

        } catch (JSONException e) {

        }
    }


    /**
     * Writes a value into a globally stored data object; the first path segment names the stored object.
     */
    public static void putStaticValue(String key, Object value) {
        // For example "Cart.items[1].qty" gives the stored name "Cart", the segments
        // ["items[1]","qty"] and the variable "qty". A key without a dot, or one starting with a
        // dot, is ignored.
        final int indexOf = key.indexOf('.');
        final int lastIndexOf = key.lastIndexOf('.');
        if (indexOf > 0) {
            final String globalName = key.substring(0, indexOf);
            final String localKey = key.substring(indexOf + 1);
            final String[] path = localKey.split("\\.");
            final String variableName = key.substring(lastIndexOf + 1);

            // If the store holds nothing under the name, data stays null and nothing is written.
            JsonData data = DataStore.getInstance().getData(globalName);
            int pathIndex = 0;
            for (String st : path) {
                if (data != null) {
                    // Missing segments get empty objects keyed by the segment text, brackets
                    // included, so "items[1]" can appear as a literal key.
                    if (!data.hasKey(st)) {
                        data.putChild(st, new JsonData());
                    }
                    // The final segment always equals variableName, so the write happens there,
                    // replacing the empty object that may have just been inserted.
                    if (pathIndex == path.length - 1 && st.equals(variableName)) {
                        // Anything other than JsonData must be a String, or the cast fails.
                        if (value instanceof JsonData) {
                            data.putChild(variableName, (JsonData) value);
                        } else {
                            data.putString(variableName, (String) value);
                        }
                    } else {
                        // The bracket number is parsed with Integer.parseInt and used with
                        // list.get, so non-numeric text or an index past the end throws out of
                        // this method.
                        if (st.endsWith("]")) {
                            String repName = st.substring(0, st.indexOf('['));
                            final int indexInt = Integer.parseInt(st.substring(st.indexOf('[') + 1, st.indexOf(']')));
                            final List<JsonData> list = data.getDataList(repName);
                            // List items wrap the stored array's own objects, so the walk
                            // continues inside the stored data.
                            data = list.get(indexInt);
                        } else {
                            // getChild wraps the same JSONObject, so writes further down change the
                            // stored entry in place. A segment holding a non-object yields null,
                            // and the remaining segments are ignored.
                            data = data.getChild(st);
                        }
                    }
                }
                pathIndex++;
            }
        }
    }


    /**
     * Replaces a list inside a globally stored data object; the first path segment names the stored object.
     */
    public static void putStaticList(String key, List<JsonData> listValue) {
        // Walks the same way as putStaticValue; at the final segment it puts the given list there
        // as an array.
        final int indexOf = key.indexOf('.');
        final int lastIndexOf = key.lastIndexOf('.');
        if (indexOf > 0) {
            final String globalName = key.substring(0, indexOf);
            final String localKey = key.substring(indexOf + 1);
            final String[] path = localKey.split("\\.");
            final String variableName = key.substring(lastIndexOf + 1);

            JsonData data = DataStore.getInstance().getData(globalName);
            int pathIndex = 0;
            for (String st : path) {
                if (data != null) {
                    if (!data.hasKey(st)) {
                        data.putChild(st, new JsonData());
                    }
                    if (pathIndex == path.length - 1 && st.equals(variableName)) {
                        // Removing first makes putDataList build a fresh array, so the list
                        // replaces the old value instead of being appended to it. The elements are
                        // stored by reference.
                        data.remove(st);
                        data.putDataList(variableName, listValue);
                    } else {
                        if (st.endsWith("]")) {
                            String repName = st.substring(0, st.indexOf('['));
                            final int indexInt = Integer.parseInt(st.substring(st.indexOf('[') + 1, st.indexOf(']')));
                            final List<JsonData> list = data.getDataList(repName);
                            data = list.get(indexInt);
                        } else {
                            data = data.getChild(st);
                        }
                    }
                }
                pathIndex++;
            }
        }
    }


    /**
     * Returns a wrapper over the same nested object, so writes through it change this one. A
     * missing key, a non-object value or JSONObject.NULL gives null. It needs a non-null json.
     */
    public JsonData getChild(String path) {
        try {

            if (json.has(path)) {
                Object jsonObj = json.get(path);
                if (jsonObj instanceof JSONObject) {
                    return new JsonData(json.optJSONObject(path));
                }
            }

        } catch (JSONException e) {
            Logger.e(TAG, "JSONException on getData : " + e.getMessage());
        }
        return null;
    }

    /**
     * A key holding a non-array makes getJSONArray throw; that is logged and "" is returned.
     */
    public String getDataListAsString(String path) {
        if (json == null) return "";

        if (!json.has(path)) {
            return "";
        }

        String dataList = "";
        try {
            JSONArray jsonArray = json.getJSONArray(path);
            dataList = jsonArray.toString();

        } catch (JSONException e) {
            Logger.e(TAG, "getDataListAsString JSON Exception : " + e.getMessage());
        }
        return dataList;

    }

    /**
     * Indexes each array object by its value under key; later objects with the same key value
     * replace earlier ones. Values are reparsed copies, unlike getDataList, which shares objects.
     * An error stops the loop but keeps the entries already added.
     */
    public HashMap<String, JsonData> getDataMap(String path, String key) {

        HashMap<String, JsonData> dataMap = new HashMap<>();

        if (json == null) return dataMap;

        if (!json.has(path)) {
            return dataMap;
        }

        try {
            JSONArray jsonArray = json.getJSONArray(path);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);

                dataMap.put(jsonObj.getString(key), new JsonData(jsonObj.toString()));
            }

        } catch (JSONException e) {
            Logger.e(TAG, "getDataListAsString JSON Exception : " + e.getMessage());
        }
        return dataMap;

    }

    /**
     * Wraps the result of getDataList, so the items share objects with this one.
     */
    public DataList getChildList(String path) {
        try {
            return new DataList(getDataList(path));
        } catch (ContentSaveException e) {
            return null;
        }
    }

    /**
     * If the key holds a non-array, optJSONArray returns null and that value is replaced by a new
     * one-element array. data's object is added by reference.
     */
    public void appendToDataList(String path, JsonData data) {
        try {
            if (json != null) {
                JSONArray jsonArray = json.optJSONArray(path);

                if (jsonArray != null) {
                    jsonArray.put(data.json);
                } else {
                    jsonArray = new JSONArray();

                    jsonArray.put(data.json);

                    json.put(path, jsonArray);
                }
            }

        } catch (JSONException e) {
            Logger.e(TAG, "putDataToList JSON Exception : " + e.getMessage());
        }
    }

    /**
     * Appends to an existing array, creating one when the key is missing or holds a non-array. The
     * new array is stored before it is filled; since it is held by reference, the items still
     * appear.
     */
    public void putDataList(String path, List<JsonData> list) {
        try {
            if (json == null) return;
            JSONArray jsonArray = json.optJSONArray(path);
            if (jsonArray == null) {
                jsonArray = new JSONArray();
                json.put(path, jsonArray);

            }
            for (JsonData data : list) {
                jsonArray.put(data.json);
            }

        } catch (JSONException e) {
            Logger.e(TAG, "putDataList JSON Exception : " + e.getMessage());
        }
    }

    /**
     * Same as putDataList, with the items taken from the DataList.
     */
    public void putDataListFrom(String path, DataList dataList) {
        try {
            if (json == null) return;
            JSONArray jsonArray = json.optJSONArray(path);
            if (jsonArray == null) {
                jsonArray = new JSONArray();
                json.put(path, jsonArray);

            }
            for (JsonData data : dataList.getItems()) {
                jsonArray.put(data.json);
            }

        } catch (JSONException e) {
            Logger.e(TAG, "putDataList JSON Exception : " + e.getMessage());
        }
    }

    /**
     * Replaces any existing array, unlike putDataList, which appends.
     */
    public void putList(String path, List<JsonData> list) {
        try {
            if (json == null) return;
            // The array is built fresh with elements by reference, and the put overwrites whatever
            // the key held.
            json.put(path, convertListToJsonArray(list));
        } catch (JSONException e) {
            Logger.e(TAG, "putList JSON Exception : " + e.getMessage());
        }
    }

    /**
     * Only text starting with "[" is parsed; anything else is ignored. A parse error is logged,
     * and nothing is stored.
     */
    public void putJsonArrayString(String path, String list) {
        try {
            if (list.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(list);
                json.put(path, jsonArray);
            }


        } catch (JSONException e) {
            Logger.e(TAG, "putDataList JSON Exception : " + e.getMessage());
        }
    }


    /**
     * Replaces the array that the path ends on with a new array built from the list. Missing
     * segments are skipped and never created, so nothing is written unless the array already
     * exists at the end of the path.
     */
    public void putListAtPath(String pathName, List<JsonData> list) {
        if (json == null) return;
        try {
            String[] pathSplit = pathName.split("\\.");
            JSONObject previous = json;
            String lastElement = "";
            int index = 0;
            for (int i = 0; i < pathSplit.length; i++) {
                lastElement = pathSplit[i];
                if (lastElement.contains("[")) {
                    int pos = lastElement.indexOf('[');
                    String value = lastElement.substring(pos + 1, lastElement.length() - 1);
                    lastElement = lastElement.substring(0, pos);
                    if (!ExpressionUtils.isNumeric(value) && value.equalsIgnoreCase("selected")) {
                        value = joinPathSegments(pathSplit, i);
                        value = IndexedPathTracker.getInstance().getValueText(value);
                        if (TextUtils.isEmpty(value)) return;
                    }
                    if (ExpressionUtils.isNumeric(value))
                        index = Integer.parseInt(value);
                }
                if (previous.has(lastElement)) {
                    if (previous.get(lastElement) instanceof JSONObject) {
                        previous = (JSONObject) (previous.get(lastElement));

                    } else if (previous.get(lastElement) instanceof JSONArray) {

                        JSONArray jsonArray = previous.getJSONArray(lastElement);

                        String as = pathSplit[pathSplit.length - 1];
                        String childPath = "";
                        if (as.contains("[")) {
                            Matcher m = Pattern.compile("\\[[0-9]*\\]$").matcher(as);
                            if (m.find()) {
                                childPath = as.replace(m.group(0), "");
                            }
                        }

                        // Same target test as getListAtPath: "a.items" and "a.items[0]" both
                        // replace the whole items array.
                        if ((pathName.matches(".*\\[[0-9]*\\]$") && childPath.equals(lastElement)) || lastElement.equals(as)) {
                            previous.put(lastElement, convertListToJsonArray(list));
                            return;
                        } else {
                            previous = jsonArray.getJSONObject(index);
                        }

                    }
                }
            }

        } catch (JSONException e) {

        }
    }

    /**
     * Elements are added by reference. Since list2 is assigned before the loop, a null list is
     * caught and gives an empty array rather than null.
     */
    private JSONArray convertListToJsonArray(List<JsonData> list) {
        JSONArray list2 = null;
        try {
            list2 = new JSONArray();
            for (JsonData data : list) {
                list2.put(data.json);
            }
        } catch (Exception e) {
            Logger.e(TAG, "JsonException in convertListDataToJsonArray : " + e.getMessage());
        }

        return list2;
    }


    /**
     * Removes a top-level key only; dots are not interpreted.
     */
    public void remove(String key) {
        try {
            if (json == null) return;
            json.remove(key);
        } catch (ContentSaveException e) {
        }
    }

    /**
     * Wraps the current object in nested objects named by the list, innermost name last; names ending in [] become arrays.
     */
    public void wrapInPath(List<String> objectNames) {
        if (objectNames == null || objectNames.isEmpty())
            return;

        // The caller's list is reversed in place. The first name ends up outermost: ["a","b[]"]
        // around {x:1} gives {"a":{"b":[{"x":1}]}}. Empty names are skipped.
        Collections.reverse(objectNames);
        for (String name : objectNames) {
            if (name.isEmpty())
                continue;
            // This local object shadows the field; each pass wraps the current this.json and then
            // replaces it.
            JSONObject json = new JSONObject();
            try {
                if (name.contains("[]")) {
                    JSONArray dummyArray = new JSONArray();
                    dummyArray.put(this.json);
                    json.put(name.replace("[]", ""), dummyArray);
                } else {
                    json.put(name, this.json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            this.json = json;
        }
    }

    public void wrapInPath(String path) {
        // Passes a new list, so the in-place reversal does not reach the caller: "a.b" around
        // {x:1} gives {"a":{"b":{"x":1}}}.
        if (!path.isEmpty())
            wrapInPath(new ArrayList<>(Arrays.asList(path.split("\\."))));
    }

    /**
     * The whole key must match the pattern, not just part of it: "item_\\d+" matches "item_3" but
     * not "my_item_3". An invalid pattern fails before the loop and gives an empty set.
     */
    public HashSet<String> getKeysMatching(String regex) {

        HashSet<String> resultSet = new HashSet<>();

        if (json == null) return resultSet;

        Iterator<String> keys = json.keys();
        try {
            Pattern pattern = Pattern.compile(regex);
            while (keys.hasNext()) {
                final String key = keys.next();
                Matcher matcher = pattern.matcher(key);
                if (matcher.matches())
                    resultSet.add(key);
            }
        } catch (PatternSyntaxException e) {
        }


        return resultSet;
    }

    @Override
    public String toString() {
        try {
            // Returns null, not "{}", when there is no object.
            if (json == null) return null;
            return json.toString();
        } catch (ContentSaveException e) {
            return null;
        }
    }

    /**
     * Serializing and reparsing gives a deep copy, so nested objects and arrays are no longer
     * shared. If parsing fails, the stack trace is printed and an empty object is returned.
     */
    public JsonData copy() {
        JSONObject json = new JSONObject();
        try {
            json = new JSONObject(this.json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JsonData(json);
    }
}
