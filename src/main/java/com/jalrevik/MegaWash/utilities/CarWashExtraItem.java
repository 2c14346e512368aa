/*
 * Holds one extra's eleven values as strings, exactly as passed in: ids, texts, price, colours,
 * flags and tax amount. Nothing here parses, checks or changes them, and there are no setters, so
 * an instance keeps its values once it is built.
 */
package com.jalrevik.MegaWash.utilities;

// A car wash extra chosen with a program, stored in the preferences by AppManager.serializeCarWashExtras.
public class CarWashExtraItem {

    private String extraId;
    private String extraName;
    private String extraDescription;
    private String price;
    private String textColor;
    private String gradientTopColor;
    private String gradientBottomColor;
    private String downgrade;
    private String tagIds;
    private String applySalesTax;
    private String salesTaxAmount;

    /**
     * All eleven parameters are Strings, so swapping two arguments still compiles; callers must
     * keep this order. Null or unparsed text is stored as given and comes back unchanged from the
     * getters.
     */
    public CarWashExtraItem(String extraId, String extraName, String extraDescription, String price, String textColor, String gradientTopColor, String gradientBottomColor, String downgrade, String tagIds, String applySalesTax, String salesTaxAmount) {
        this.extraId = extraId;
        this.extraName = extraName;
        this.extraDescription = extraDescription;
        this.price = price;
        this.textColor = textColor;
        this.gradientTopColor = gradientTopColor;
        this.gradientBottomColor = gradientBottomColor;
        this.downgrade = downgrade;
        this.tagIds = tagIds;
        this.applySalesTax = applySalesTax;
        this.salesTaxAmount = salesTaxAmount;
    }

    public String getExtraId() {
        return this.extraId;
    }

    public String getExtraName() {
        return this.extraName;
    }

    public String getExtraDescription() {
        return this.extraDescription;
    }

    public String getPrice() {
        return this.price;
    }

    public String getTextColor() {
        return this.textColor;
    }

    public String getGradientTopColor() {
        return this.gradientTopColor;
    }

    public String getGradientBottomColor() {
        return this.gradientBottomColor;
    }

    public String getDowngrade() {
        return this.downgrade;
    }

    public String getTagIds() {
        return this.tagIds;
    }

    public String getApplySalesTax() {
        return this.applySalesTax;
    }

    public String getSalesTaxAmount() {
        return this.salesTaxAmount;
    }

}
