/*
 * Reads the configured product ids from Sugar once and sorts them by the type code from
 * Sugar.getIapItemType, where 2 marks a subscription and 0 a consumable. Purchase, consume,
 * restore and price methods are no-ops here, returning null or 0 where a value is needed.
 */
package com.teltano.iap;

import com.teltano.sugar.Sugar;

import java.util.ArrayList;

public class Pay {

    public static final int ITEM_TYPE_CONSUMABLE = 0;
    public static final int ITEM_TYPE_NON_CONSUMABLE = 1;
    public static final int ITEM_TYPE_SUBSCRIPTION = 2;

    private String[] mItems;
    /**
     * Cached after the first call. A null from Sugar is replaced by an empty array, so Sugar is
     * not asked again.
     */
    protected String[] getItems() {
        if(mItems == null) {
            mItems = Sugar.getIapItems();
        }
        if(mItems == null) {
            mItems = new String[0];
        }
        return mItems;
    }

    // 获取内购道具
    public ArrayList<String> getInAppItems() {
        // Includes every item whose type is not 2, so non-consumables and unknown codes count as
        // in-app items.
        ArrayList<String> items = new ArrayList<>();
        for (String item : getItems()) {
            if (!isSubscription(item)) {
                items.add(item);
            }
        }
        return items;
    }

    // 获取所有订阅道具
    public ArrayList<String> getSubscriptionItems() {
        ArrayList<String> items = new ArrayList<>();
        for (String item : getItems()) {
            if (isSubscription(item)) {
                items.add(item);
            }
        }
        return items;
    }

    // 道具是否为消耗品
    public boolean isConsumable(String productId) {
        // Only type 0 counts; non-consumables and unrecognised codes return false.
        return Sugar.getIapItemType(productId) == ITEM_TYPE_CONSUMABLE;
    }

    // 是否为订阅道具
    public boolean isSubscription(String productId) {
        return Sugar.getIapItemType(productId) == ITEM_TYPE_SUBSCRIPTION;
    }

    // 购买道具
    public void pay(String productId) {
    }
    // 消耗道具
    public void consume(String productId) {}

    // 打开订阅管理
    public void openSubscriptionManager() {}

    public void restorePurchase() {}

    // 获取道具的价格
    public String getPrice(String productId) {
        return null;
    }

    // 获取道具的货币类型 USD EUR
    public String getCurrencyCode(String productId) {
        return null;
    }

    // 获取道具的以微计的价格
    public long getMicroPrice(String productId) {
        return 0;
    }


}
