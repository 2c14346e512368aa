package com.jalrevik.MegaWash.utilities;

// An item in the shopping cart held by AppManager.shoppingCartItems.
public class ShoppingCartItem {
}
