/*
 * Promotion record filled from JSON by field name; only id, title, code and the two dates have
 * setters and can change after parsing.
 */
package com.synerio.recargasnauta.model;

import java.util.Date;

/**
 * One promotion of client_mispromociones.php. The dates are read and written by
 * GsonServerDateAdapter. data is the text of a flat JSON object (ranking, orientation, ...).
 */
public class Promocion {

    /**
     * A String here, unlike the Long id of Mensaje.
     */
    private String id;
    private String title;
    private String description;
    private String code;
    private String logo_android;
    private String action_button;
    private String call2action;
    /**
     * start_date and end_date are null when the key is absent, so compare them only after a null
     * check.
     */
    private Date start_date;
    private Date end_date;
    /**
     * Stays raw JSON text; its keys are only reachable by parsing it again.
     */
    private String data;
    /**
     * The share fields stay null when their keys are absent.
     */
    private String share_text;
    private String share_image;
    private String share_url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLogo_android() {
        return logo_android;
    }

    public String getAction_button() {
        return action_button;
    }

    public String getCall2action() {
        return call2action;
    }

    public Date getStart_date() {
        return start_date;
    }

    public void setStart_date(Date start_date) {
        this.start_date = start_date;
    }

    public Date getEnd_date() {
        return end_date;
    }

    public void setEnd_date(Date end_date) {
        this.end_date = end_date;
    }

    public String getData() {
        return data;
    }

    public String getShare_text() {
        return share_text;
    }

    public String getShare_image() {
        return share_image;
    }

    public String getShare_url() {
        return share_url;
    }

    /**
     * Leaves out description, the logo, the button texts and the share fields.
     */
    @Override
    public String toString() {
        return "Promocion{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", code='" + code + '\'' +
                ", start_date=" + start_date +
                ", end_date=" + end_date +
                ", data='" + data + '\'' +
                '}';
    }
}
