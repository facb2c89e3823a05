/*
 * Payment option read from JSON by field name and read-only afterwards, as it has getters only.
 */
package com.synerio.recargasnauta.model;

/**
 * One payment method of the "methods" list of client_prices.php. Type 1 means the fee is a
 * fraction of the price (e.g. 0.034).
 */
public class PaymentMethod {

    private String id;
    private int type;
    /**
     * Boxed, so a method without a fee key has a null fee, and unboxing it to float throws
     * NullPointerException.
     */
    private Float fee;
    private String description;

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public Float getFee() {
        return fee;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "PaymentMethod{" +
                "id='" + id + '\'' +
                ", type=" + type +
                ", fee=" + fee +
                ", description='" + description + '\'' +
                '}';
    }
}
