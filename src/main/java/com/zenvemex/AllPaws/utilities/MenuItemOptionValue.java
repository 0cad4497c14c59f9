/*
 * Holds the six string fields of a chosen option value. They are set once in the constructor and
 * only read afterward through getters; there are no setters.
 */
package com.zenvemex.AllPaws.utilities;

/**
 * One chosen option value of a menu item, as AppManager (de)serializes them.
 */
public class MenuItemOptionValue {

    private String categoryId;
    private String itemId;
    private String optionId;
    private String valueId;
    private String title;
    /**
     * Kept as the given text; nothing here parses it as a number.
     */
    private String price;

    public MenuItemOptionValue(String categoryId, String itemId, String optionId, String valueId, String title, String price) {

        this.categoryId = categoryId;
        this.itemId = itemId;
        this.optionId = optionId;
        this.valueId = valueId;
        this.title = title;
        this.price = price;

    }

    public String getCategoryId() { return categoryId; }

    public String getItemId() { return itemId; }

    public String getOptionId() { return optionId; }

    public String getValueId() { return valueId; }

    public String getTitle() { return title; }

    public String getPrice() { return price; }

}
