package com.daltarex.model;

import com.android.utils.AppUtil;
import com.daltarex.KTaoApplication;
import com.daltarex.core.ReceiverHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The mall cart. Only productId, amount and the selected flag of each item are kept in shared
 * preferences; the products (pool) are fetched each time the cart opens. Every change made through
 * this class saves itself; callers that edit items directly call saveCart2Sp.
 */
public class KS_Cart {
    private static final String SP_KS_CART = "SP_KS_CART";
    public List<KS_CartItem> items = new ArrayList<>();
    private Map<Long, JSONObject> pool = new HashMap<>();

    public void loadCart4Sp() {
        items.clear();
        JSONArray saved = AppUtil.toJsonArray(KTaoApplication.INSTANCE.getSp(SP_KS_CART, ""));
        for (int i = 0; i < saved.length(); i++) {
            JSONObject each = saved.optJSONObject(i);
            KS_CartItem item = new KS_CartItem();
            item.productId = each.optLong("productId");
            item.productAmount = each.optInt("productAmount");
            item.selected = each.optBoolean("selected");
            items.add(item);
        }
    }

    public void saveCart2Sp() {
        JSONArray array = new JSONArray();
        for (KS_CartItem item : items) {
            try {
                array.put(new JSONObject().put("productId", item.productId).put("productAmount", item.productAmount).put("selected", item.selected));
            } catch (JSONException e) {
                // not thrown for these values
            }
        }
        KTaoApplication.INSTANCE.setSp(SP_KS_CART, array.toString());
    }

    public int getItemCount() {
        return items.size();
    }

    public void addProduct(long productId) {
        addProduct(productId, 1);
    }

    /**
     * Adds to the amount of the product's line, or adds a new selected line; then tells the screen
     * in front (102).
     */
    public void addProduct(long productId, int amount) {
        KS_CartItem item = getItem(productId);
        if (item == null) {
            item = new KS_CartItem();
            item.productId = productId;
            item.selected = true;
            items.add(item);
        }
        item.productAmount += amount;
        saveCart2Sp();
        ReceiverHandler.handleMessage(102);
    }

    public KS_CartItem getItem(long productId) {
        for (KS_CartItem item : items) {
            if (item.productId == productId) {
                return item;
            }
        }
        return null;
    }

    public void deleteItemAtIndex(int index) {
        items.remove(index);
        saveCart2Sp();
    }

    public void deleteItemWith(List<Long> productIds) {
        items.removeIf(item -> productIds.contains(item.productId));
        saveCart2Sp();
    }

    public void clearItems() {
        items.clear();
        saveCart2Sp();
    }

    public boolean isAllSelected() {
        for (KS_CartItem item : items) {
            if (!item.selected) {
                return false;
            }
        }
        return !items.isEmpty();
    }

    public void selectAll() {
        setAllSelected(true);
    }

    public void unSelectAll() {
        setAllSelected(false);
    }

    private void setAllSelected(boolean selected) {
        for (KS_CartItem item : items) {
            item.selected = selected;
        }
        saveCart2Sp();
    }

    public boolean haveSelected() {
        for (KS_CartItem item : items) {
            if (item.selected) {
                return true;
            }
        }
        return false;
    }

    public void setupPool(JSONArray products) {
        pool.clear();
        for (int i = 0; products != null && i < products.length(); i++) {
            pool.put(products.optJSONObject(i).optLong("id"), products.optJSONObject(i));
        }
        // the cart screen's total and title need the products
        ReceiverHandler.handleMessage(102);
    }

    public JSONObject getProduct(long productId) {
        return pool.get(productId);
    }

    /**
     * K-coins of the selected items whose product is in the pool: amount × kCoin.
     */
    public int totalPrice() {
        int total = 0;
        for (KS_CartItem item : items) {
            JSONObject product = getProduct(item.productId);
            if (item.selected && product != null) {
                total += item.productAmount * product.optInt("kCoin");
            }
        }
        return total;
    }
}
