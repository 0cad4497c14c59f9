/*
 * Holds one extra item's details, all as strings: id, name, description, price, text and gradient
 * colours, downgrade and tag data, and sales-tax settings. Only the constructor sets the fields,
 * and only price can be changed afterwards. Identity rests on extraId alone, so equals and
 * hashCode treat items with the same id as one entry in sets and lists, whatever their other
 * values.
 */
package com.zenvemex.AllPaws.utilities;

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
        return extraId;
    }

    public String getExtraName() {
        return extraName;
    }

    public String getExtraDescription() {
        return extraDescription;
    }

    public String getPrice() {
        return price;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getGradientTopColor() {
        return gradientTopColor;
    }

    public String getGradientBottomColor() {
        return gradientBottomColor;
    }

    public String getDowngrade() {
        return downgrade;
    }

    public String getTagIds() {
        return tagIds;
    }

    public String getApplySalesTax() {
        return applySalesTax;
    }

    public String getSalesTaxAmount() {
        return salesTaxAmount;
    }

    /**
     * Changing the price leaves equality and the hash unchanged, so an item already stored in a
     * hash set can still be found.
     */
    public void setPrice(String price) {
        this.price = price;
    }

    @Override
    public boolean equals(Object obj) {
        // Items with the same id but different names or prices compare equal. Instances of
        // subclasses also pass the instanceof test.
        return (obj != null && obj instanceof CarWashExtraItem) ? extraId.equals(((CarWashExtraItem)obj).getExtraId()) : false;
    }

    @Override
    public int hashCode() {
        // Agrees with equals, because both use only extraId.
        return extraId.hashCode();
    }
}
