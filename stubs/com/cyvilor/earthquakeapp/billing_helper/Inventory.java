// Stand-in for the in-app billing helper's Inventory: nothing is owned, unless a test's own call says so.
package com.cyvilor.earthquakeapp.billing_helper;

public class Inventory {
    private static String ownedSkuForTest;

    private final String ownedSku = ownedSkuForTest;

    Inventory() {
    }

    // For tests only: later inventories report this SKU as owned; null owns nothing again.
    public static void setOwnedSkuForTest(String sku) {
        ownedSkuForTest = sku;
    }

    public boolean hasPurchase(String sku) {
        return sku != null && sku.equals(ownedSku);
    }
}
