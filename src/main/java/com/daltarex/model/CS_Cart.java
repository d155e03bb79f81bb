package com.daltarex.model;

import com.daltarex.KTaoApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The supermarket cart of one CSListActivity: entries {id: productId, storeId, amount}. A new cart
 * is empty (nothing is loaded); save2sp writes the entries to shared preferences.
 */
public class CS_Cart {
    private List<JSONObject> items = new ArrayList<>();

    public int size() {
        return items.size();
    }

    public JSONObject get(int index) {
        return items.get(index);
    }

    private JSONObject find(long productId) {
        for (JSONObject each : items) {
            if (each.optLong("id") == productId) {
                return each;
            }
        }
        return null;
    }

    public int amountForProductId(long productId) {
        JSONObject each = find(productId);
        return each == null ? 0 : each.optInt("amount");
    }

    public void addItem(long storeId, long productId) {
        JSONObject each = find(productId);
        try {
            if (each == null) {
                each = new JSONObject().put("id", productId).put("storeId", storeId);
                items.add(each);
            }
            each.put("amount", each.optInt("amount") + 1);
        } catch (JSONException e) {
            // not thrown for these values
        }
    }

    /**
     * One less of the product; the entry goes at 0.
     */
    public void removeItem(long productId) {
        JSONObject each = find(productId);
        if (each == null) {
            return;
        }
        if (each.optInt("amount") <= 1) {
            items.remove(each);
        } else {
            try {
                each.put("amount", each.optInt("amount") - 1);
            } catch (JSONException e) {
                // not thrown for an int
            }
        }
    }

    /**
     * Σ amount × price of the entries whose product is known, by product id.
     */
    public int totalPrice(Map<String, JSONObject> productsById) {
        int total = 0;
        for (JSONObject each : items) {
            JSONObject product = productsById.get(each.optString("id"));
            if (product != null) {
                total += each.optInt("amount") * product.optInt("price");
            }
        }
        return total;
    }

    /**
     * Drops the entries of that store.
     */
    public void clearCart(long storeId) {
        items.removeIf(each -> each.optLong("storeId") == storeId);
    }

    public void clear() {
        items.clear();
    }

    public void save2sp() {
        KTaoApplication.INSTANCE.setSp("SP_CS_CART", new JSONArray(items).toString());
    }
}
