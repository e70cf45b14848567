/*
 * Holds the in-app purchase configuration deserialized from gpc.bin: a key string the channel
 * checks before creating billing, and the products mapped by product ID. Lookups by product ID use
 * the map key directly, while SKU lookups scan every entry and compare case-insensitively.
 */
package com.brineria.channel_googleplay.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppIapConfig {
	/**
	 * Must be non-empty, or the channel creates no IapCheckout; a config that was never parsed
	 * keeps this empty default.
	 */
	public String LCKey = "";

    /**
     * Keys are product IDs, since findSKUByProductID looks entries up by key.
     */
    public Map<String,ProductType> Items =  new HashMap<String,ProductType>();

	/**
	 * A non-static inner class, so each instance is tied to an enclosing AppIapConfig.
	 */
	public class ProductType {
		public String ProductID = "productID";
		public String Type = "consumable";
        public String SKU   = "sku";

        public ProductType(String productID, String type, String sku)
        {
            ProductID = productID;
            Type = type;
            SKU = sku;
        }

        public boolean IsConsumable() {
            if(Type.equals("consumable")) {
                return true;
            } else if(Type.equals("non-consumable")) {
                return false;
            } else { // default
                // Any other type counts as consumable, so 'unknown' returns true; a null Type
                // throws.
                return !Type.equals("subscription");
            }
        }

        public boolean IsSubscription() {
            if(Type.equals("subscription")) {
                return true;
            } else {
                return false;
            }
        }
	}

    public List<String> getAllSku() {
        // The order follows HashMap iteration, which is unspecified.
        List<String> skus = new ArrayList<>();
        for (Map.Entry<String, ProductType> entry : Items.entrySet()) {
            skus.add(entry.getValue().SKU);
        }
        return skus;
    }

    public List<String> getAllProductID() {
        List<String> productIDs = new ArrayList<>();
        for (Map.Entry<String, ProductType> entry : Items.entrySet()) {
            productIDs.add(entry.getValue().ProductID);
        }
        return productIDs;
    }

    public ProductType findSKUByProductID(String productID) {
        // Returns the whole entry for an exact product ID key, or null.
        if(Items.containsKey(productID)) {
            return Items.get(productID);
        }
        return null;
    }

    public String findProductIDBySKU(String sku) {
        ProductType type = null;
        for(Map.Entry<String, ProductType> entry: Items.entrySet()) {
            type = entry.getValue();
            // Returns the first case-insensitive match, so 'Gem_100' matches a stored 'gem_100'; a
            // null sku throws.
            if(type.SKU.toLowerCase().equals(sku.toLowerCase())) {
                return type.ProductID;
            }
        }
        return null;
    }

    /**
     * 是否为消耗型商品.
     */
    public boolean isSkuConsumable(String sku) {
        ProductType type = null;
        for(Map.Entry<String, ProductType> entry: Items.entrySet()) {
            type = entry.getValue();
            if(type != null && type.SKU.toLowerCase().equals(sku.toLowerCase())) {
                return type.IsConsumable();
            }
        }
        // Unknown SKUs default to consumable, while isSkuSubscription treats unknown SKUs as
        // non-subscriptions.
        return true;
    }

    /**
     * 是否为订阅商品.
     */
    public boolean isSkuSubscription(String sku) {
        ProductType type = null;
        for(Map.Entry<String, ProductType> entry: Items.entrySet()) {
            type = entry.getValue();
            if(type != null && type.SKU.toLowerCase().equals(sku.toLowerCase())) {
                return type.IsSubscription();
            }
        }
        return false;
    }
}
