/*
 * Holds one chosen option value as six strings: category, item, option and value ids, plus title
 * and price.
 */
package com.jalrevik.MegaWash.utilities;

// A chosen option value of a menu item, stored in the preferences by AppManager.serializeMenuItemOptionValues.
public class MenuItemOptionValue {

    private String categoryId;
    private String itemId;
    private String optionId;
    private String valueId;
    private String title;
    private String price;

    /**
     * All six parameters are Strings, so callers must keep this order; the values are stored
     * without checks and returned unchanged.
     */
    public MenuItemOptionValue(String categoryId, String itemId, String optionId, String valueId, String title, String price) {
        this.categoryId = categoryId;
        this.itemId = itemId;
        this.optionId = optionId;
        this.valueId = valueId;
        this.title = title;
        this.price = price;
    }

    public String getCategoryId() {
        return this.categoryId;
    }

    public String getItemId() {
        return this.itemId;
    }

    public String getOptionId() {
        return this.optionId;
    }

    public String getValueId() {
        return this.valueId;
    }

    public String getTitle() {
        return this.title;
    }

    public String getPrice() {
        return this.price;
    }

}
