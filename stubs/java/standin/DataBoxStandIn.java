/*
 * Stand-in for the tablet's data box service (ISbox), which another app on the tablet provides.
 * It keeps the values in maps and starts with what the device holds before this app runs: the app
 * identifiers (0 = Dcha, 1 = HomeBase) and the registered "auth_key" and "hb_auth_key", taken from
 * the "device" part of the stand-in data file.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.norvivel.dcha.databox.ISbox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataBoxStandIn extends ISbox.Stub {

    private final Map<String, String> strings = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, String> arrays = Collections.synchronizedMap(new HashMap<>());
    private final List<String> appIdentifiers = new ArrayList<>();

    /** @param device the "device" part of the data file */
    public DataBoxStandIn(JSONObject device) throws JSONException {
        JSONArray identifiers = device.getJSONArray("appIdentifiers");
        for (int i = 0; i < identifiers.length(); i++) {
            appIdentifiers.add(identifiers.getString(i));
        }
        strings.put("auth_key", device.getString("auth_key"));
        strings.put("hb_auth_key", device.getString("hb_auth_key"));
    }

    @Override
    public String getStringValue(String key) {
        return strings.get(key);
    }

    @Override
    public void setStringValue(String key, String value) {
        strings.put(key, value);
    }

    @Override
    public String getArrayValues(String key) {
        return arrays.get(key);
    }

    @Override
    public void setArrayValues(String key, String value) {
        arrays.put(key, value);
    }

    @Override
    public String getAppIdentifier(int index) {
        return index < appIdentifiers.size() ? appIdentifiers.get(index) : null;
    }
}
