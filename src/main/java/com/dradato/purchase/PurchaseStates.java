package com.dradato.purchase;

/**
 * Purchase state of a title, as the server sends it in TitlePurchaseStatus and as the Books
 * table keeps it: 0 not purchased, 1 purchased, 2 coming soon.
 */
public enum PurchaseStates {

    NOT_PURCHASED(0),
    PURCHASED(1),
    COMING_SOON(2);

    private final int value;

    PurchaseStates(int value) {
        this.value = value;
    }

    /**
     * The code as sent by the server and stored in the Books table.
     */
    public int getValue() {
        return value;
    }

    /**
     * Any code that is not one of the states above (for example the -2 "no update" marker of the
     * Books table) is read as NOT_PURCHASED.
     */
    public static PurchaseStates getValue(int value) {
        for (PurchaseStates state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return NOT_PURCHASED;
    }
}
