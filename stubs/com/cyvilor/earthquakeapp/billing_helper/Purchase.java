// Stand-in for the in-app billing helper's Purchase: a bought item. Nothing can be bought here, so none is made.
package com.cyvilor.earthquakeapp.billing_helper;

public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku;
    }
}
