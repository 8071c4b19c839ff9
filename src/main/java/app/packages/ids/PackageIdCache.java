package app.packages.ids;

import com.cyvifen.android.netsvpn.SharedPreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;

/* Maps package names to sequential ids, persisted as JSON in the preferences. */
public abstract class PackageIdCache {
    static JSONObject idMap = new JSONObject();

    private static void assignId(String packageName) {
        try {
            // An id is the map size at insertion. With two packages already mapped, the next one
            // gets 2.
            idMap.put(packageName, idMap.length());
        } catch (JSONException e) {
        }
    }

    public static void registerPackage(String packageName, boolean persist) {
        try {
            // Saved ids load only while the map is empty, so new ids continue after the saved ones
            // instead of restarting at 0.
            if (idMap.length() < 1) {
                parseIds(readSavedIds());
            }
            if (!idMap.has(packageName)) {
                assignId(packageName);
                if (persist) {
                    saveIds();
                }
            }
        } catch (Exception e) {
        }
    }

    private static String readSavedIds() {
        return SharedPreferencesManager.getString("PackagesToIdsFile", "");
    }

    private static void saveIds() {
        SharedPreferencesManager.getInstance().putString("PackagesToIdsFile", idMap.toString());
    }

    private static void parseIds(String encodedIds) {
        try {
            if (encodedIds == null || encodedIds.length() < 1) {
                idMap = new JSONObject();
            } else {
                idMap = new JSONObject(encodedIds);
            }
        } catch (Exception e) {
        }
    }
}
