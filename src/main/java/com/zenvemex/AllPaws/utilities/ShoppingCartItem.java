package com.zenvemex.AllPaws.utilities;

/**
 * An item of AppManager.shoppingCartItems; the app keeps the list but puts nothing in it.
 */
public class ShoppingCartItem {

}
