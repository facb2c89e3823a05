/*
 * Plain data holder for a recorded top-up, with a getter and setter for each field. The only logic
 * is in isNauta, which classifies the stored number by whether it contains "@", and in toString,
 * which includes that result in its text.
 */
package com.synerio.recargasnauta.model;

import java.util.Date;

public class Recarga {

    private String tid;
    /**
     * horas, value and retail_price are boxed Floats, so each reads as null until it is set.
     */
    private Float horas;
    /**
     * promotion is kept as a String here while promotion_extra stays an Integer, unlike Price,
     * where both are Integers.
     */
    private String promotion;
    private Integer promotion_extra;
    private Float value;
    /**
     * The getter and setter pass the same Date object through, so a later change to that object is
     * seen here too.
     */
    private Date creation_date;
    private String number;
    private String name;
    private String cupon;
    private String result;
    private Float retail_price;
    private String currency;

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Float getHoras() {
        return horas;
    }

    public void setHoras(Float horas) {
        this.horas = horas;
    }

    public String getPromotion() {
        return promotion;
    }

    public void setPromotion(String promotion) {
        this.promotion = promotion;
    }

    public Integer getPromotion_extra() {
        return promotion_extra;
    }

    public void setPromotion_extra(Integer promotion_extra) {
        this.promotion_extra = promotion_extra;
    }

    public Float getValue() {
        return value;
    }

    public void setValue(Float value) {
        this.value = value;
    }

    public Date getCreation_date() {
        return creation_date;
    }

    public void setCreation_date(Date creation_date) {
        this.creation_date = creation_date;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public Float getRetail_price() {
        return retail_price;
    }

    public void setRetail_price(Float retail_price) {
        this.retail_price = retail_price;
    }

    public String getCupon() {
        return cupon;
    }

    public void setCupon(String cupon) {
        this.cupon = cupon;
    }

    public Boolean isNauta(){
        // Applies the same rule as Order.isNauta to number: any "@" gives true, and a null value
        // or one without "@" gives false.
        if(this.number != null && this.number.indexOf("@") != -1){
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    @Override
    public String toString() {
        // currency is not part of this text, and is_nauta is computed on each call rather than
        // stored.
        return "Recarga{" +
                "tid='" + tid + '\'' +
                ", horas=" + horas +
                ", promotion=" + promotion +
                ", promotion_extra=" + promotion_extra +
                ", value=" + value +
                ", creation_date=" + creation_date +
                ", number='" + number + '\'' +
                ", is_nauta='" + isNauta() + '\'' +
                ", name='" + name + '\'' +
                ", cupon='" + cupon + '\'' +
                ", result=" + result +
                ", retail_price=" + retail_price +
                '}';
    }
}
