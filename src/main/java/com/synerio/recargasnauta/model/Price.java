/*
 * Plain holder for one price option: its retail price, base top-up value, promotion fields and
 * free flag. Only getTop_up_value and isFree compute anything; everything else is a plain
 * accessor.
 */
package com.synerio.recargasnauta.model;

public class Price {

    private String id;
    private Float retail_price;
    private Integer top_up_value;
    private Integer promotion;
    private Integer promotion_extra;
    private Integer promo_extra;
    private String top_up_currency;
    /**
     * free is a primitive, so an unset value is 0 and reads as not free.
     */
    private int free;

    public String getTop_up_currency() {
        return top_up_currency;
    }

    public void setTop_up_currency(String top_up_currency) {
        this.top_up_currency = top_up_currency;
    }

    public Integer getPromotion() {
        return promotion;
    }

    public void setPromotion(Integer promotion) {
        this.promotion = promotion;
    }

    public Integer getPromotion_extra() {
        return promotion_extra;
    }

    public void setPromotion_extra(Integer promotion_extra) {
        this.promotion_extra = promotion_extra;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Float getRetail_price() {
        return retail_price;
    }

    public void setRetail_price(Float retail_price) {
        this.retail_price = retail_price;
    }

    public Integer getPromo_extra() {
        return promo_extra;
    }

    public void setPromo_extra(Integer promo_extra) {
        this.promo_extra = promo_extra;
    }

    public Integer getTop_up_value() {
        // top_up_value and promotion are unboxed here, so both must be set. promotion_extra is
        // read only when promotion is not positive, and promo_extra only when promotion_extra is
        // positive.
        int val = this.top_up_value;

        // A positive promotion doubles the value and wins over promotion_extra, so 10 becomes 20.
        // Otherwise a positive promotion_extra adds promo_extra, so 10 with promo_extra 5 gives
        // 15.
        if(promotion > 0){
            val = val *2;
        } else if (promotion_extra > 0){
            val += promo_extra;
        }
        return val;
    }

    public void setTop_up_value(Integer top_up_value) {
        this.top_up_value = top_up_value;
    }

    public boolean isFree(){
        // Only a value of exactly 1 counts as free.
        return (1 == free);
    }

    public void setFree(int free) {
        this.free = free;
    }

    @Override
    public String toString() {
        // Prints the stored top_up_value, not the adjusted value that getTop_up_value returns, and
        // leaves out top_up_currency.
        return "Price{" +
                "id='" + id + '\'' +
                ", retail_price=" + retail_price +
                ", top_up_value=" + top_up_value +
                ", promotion=" + promotion +
                ", promotion_extra=" + promotion_extra +
                ", promo_extra=" + promo_extra +
                ", free=" + free +
                '}';
    }
}
