package com.daltarex.model;

/**
 * One line of the mall cart.
 */
public class KS_CartItem {
    public long productId;
    public int productAmount;
    public boolean selected;
}
