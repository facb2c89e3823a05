/*
 * Holds one top-up request and turns it into the form fields sent to the server. A new instance
 * stamps a session from the current time and takes its operator from the device info. Setters fill
 * in name, mobile, coupon, value and the promo flag. postData then merges the device info, these
 * fields, a derived mobile_ key and, when the application context has a location, latitude and
 * longitude. isNauta decides how mobile_ is derived.
 */
package com.synerio.recargasnauta.model;

import android.content.Context;

import com.synerio.recargasnauta.RecargaNautaApp;
import com.synerio.recargasnauta.utils.ClientUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Order implements Serializable{

    private String session;
    private String operator;
    private String name;
    private String mobile;
    private String cupon;
    private Integer top_up_value;
    private boolean promo;

    public Order(){
        this.top_up_value = 0;
        // The session is the creation time in milliseconds as a decimal string, and it is sent
        // under the wearewatchingyou key.
        this.session =  "" + System.currentTimeMillis();
        this.promo = false;
        // The operator defaults to the identifier_for_vendor entry of ClientUtils.clientInfo(),
        // the same map that postData later merges in full.
        this.operator = ClientUtils.clientInfo().get("identifier_for_vendor");
    }

    public Map<String, String> postData(Context context){
        Map<String, String> postData = new HashMap<>();

        /* Obtenemos la información del dispositivo */
        Map<String, String> infoIdendity = ClientUtils.clientInfo();
        // Device info goes in first so that every key put below overrides any same-named entry
        // from it.
        postData.putAll(infoIdendity);

        postData.put("operator",this.operator);
        postData.put("wearewatchingyou", this.session);
        postData.put("is_mobile","1");

        /* Parámetros del servidor */
        postData.put("top_up_value", this.top_up_value + "");
        // is_promo is sent only when the flag is set; otherwise the key is absent rather than "0".
        if(this.promo){ postData.put("is_promo","1"); }

        if(this.name != null){
            postData.put("name", this.name);
        }

        // A null, blank or whitespace-only mobile sends neither mobile nor mobile_; the stored
        // value is trimmed again at each use.
        if(this.mobile != null && this.mobile.trim().length() > 0){
            postData.put("mobile", this.mobile.trim());
            if(isNauta()) {
                // For a value containing "@", mobile_ is the part before the first "@", so
                // "user@host" gives "user".
                postData.put("mobile_", this.mobile.trim().substring(0, this.mobile.trim().indexOf("@")));
            } else {
                // Otherwise mobile_ is sent only for an 11-character value and keeps its last
                // eight characters, so "12345678901" gives "45678901"; any other length sends
                // mobile alone.
                if (this.mobile.trim().length() == 11) {
                    postData.put("mobile_", this.mobile.trim().substring(3, 11));
                }
            }
        }

        if(this.cupon != null){ postData.put("cupon", this.cupon); }

        try {
            // The cast needs the application context; if the context is anything else, or reading
            // the location throws, the exception is dropped and the coordinates are simply left
            // out.
            if(((RecargaNautaApp)context).myLocation != null) {
                postData.put("latitude", ((RecargaNautaApp) context).myLocation.getLatitude() + "");
                postData.put("longitude", ((RecargaNautaApp) context).myLocation.getLongitude() + "");
            }
        } catch (Exception ex){
            /* eat it for breakfast */
        }

        return postData;
    }

    public Boolean isNauta(){
        // True when mobile contains "@" anywhere; a null mobile counts as false.
        if(this.mobile != null && this.mobile.indexOf("@") != -1){
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    public void setPromo(boolean promo){
        this.promo = promo;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getCupon() {
        return cupon;
    }

    public void setCupon(String cupon) {
        this.cupon = cupon;
    }

    public Integer getTop_up_value() {
        return top_up_value;
    }

    public void setTop_up_value(Integer top_up_value) {
        this.top_up_value = top_up_value;
    }

    @Override
    public String toString() {
        return "Order{" +
                "session='" + session + '\'' +
                ", operator='" + operator + '\'' +
                ", name='" + name + '\'' +
                ", mobile='" + mobile + '\'' +
                ", cupon='" + cupon + '\'' +
                ", is_nauta='" + isNauta() + '\'' +
                ", top_up_value=" + top_up_value +
                '}';
    }
}
