package com.daltarex.core;

import com.baidu.location.BDLocation;
import com.daltarex.KTaoApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/**
 * Store distances from the current location, and the region tree of the address form.
 */
public class AppService {
    private static JSONArray provinces;

    /**
     * Puts each store's distance in metres from KTaoApplication.INSTANCE.bdLocation into "distance"
     * and returns the stores nearest first. Without a location the order is kept and no distance is
     * set.
     */
    public static JSONArray sortStores(JSONArray stores) {
        if (stores == null) {
            return null;
        }
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < stores.length(); i++) {
            JSONObject each = stores.optJSONObject(i);
            try {
                each.put("distance", distance(each));
            } catch (JSONException e) {
                // NaN (no location or no lat/lng) is not stored.
            }
            list.add(each);
        }
        Collections.sort(list, (a, b) -> Double.compare(a.optDouble("distance", Double.MAX_VALUE), b.optDouble("distance", Double.MAX_VALUE)));
        return new JSONArray(list);
    }

    /**
     * Metres as "850m" or "2.3km"; NaN (unknown) as "".
     */
    public static String fortmartDistance(double distance) {
        if (Double.isNaN(distance)) {
            return "";
        }
        return distance < 1000 ? String.format("%dm", (int) distance) : String.format("%.1fkm", distance / 1000);
    }

    public static String getDistance(JSONObject store) {
        return fortmartDistance(distance(store));
    }

    /**
     * Great-circle distance in metres from the current location to the store's lat/lng; NaN if
     * either is unknown.
     */
    private static double distance(JSONObject store) {
        BDLocation location = KTaoApplication.INSTANCE.bdLocation;
        if (location == null) {
            return Double.NaN;
        }
        double lat1 = Math.toRadians(location.getLatitude());
        double lat2 = Math.toRadians(store.optDouble("lat"));
        double dLng = Math.toRadians(store.optDouble("lng") - location.getLongitude());
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /**
     * The region tree [{name, children:[{name, children:[{name}]}]}] from assets/provinces.json.
     */
    public static JSONArray getProvinces() {
        if (provinces == null) {
            try (InputStream in = KTaoApplication.INSTANCE.getAssets().open("provinces.json")) {
                provinces = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            } catch (Exception e) {
                return null;
            }
        }
        return provinces;
    }
}
