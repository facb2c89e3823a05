/*
 * Chat message: the fields named after the server's JSON keys are filled from JSON by field name,
 * which is why most have only getters, while the two enums and their setters let the client mark
 * who sent a message and whether it failed.
 */
package com.synerio.recargasnauta.model;

import java.util.Date;

/**
 * One SMS of the "list" of client_missms.php. sender, status and chatId are set by the client
 * only, so they are transient and never read from or written to JSON.
 */
public class Mensaje {

    /**
     * Values of type; a message read without a type key keeps 0, TYPE_TEXT.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_IMAGE = 2;

    public enum MessageSender {
        MessageSenderMyself,
        MessageSenderSomeone
    }

    public enum MessageStatus {
        MessageStatusReceived,
        MessageStatusFailed
    }

    /**
     * Boxed, so it stays null until set or read from JSON, and getAudioId then returns null as
     * well.
     */
    private Long id;
    private int type;
    private String text;
    private Date creation_date;
    private String name;
    private String name_from;
    private String mobile;
    private String mobile_from;
    private String result;

    private transient MessageSender sender;
    private transient MessageStatus status;
    private transient String chatId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Names the local audio or image file of this message. It is the id, so a message built with
     * setId(last_id) after sending and the same message listed by the server share one file.
     */
    public Long getAudioId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public Date getCreation_date() {
        return creation_date;
    }

    public String getName() {
        return name;
    }

    public String getName_from() {
        return name_from;
    }

    public String getMobile() {
        return mobile;
    }

    public String getMobile_from() {
        return mobile_from;
    }

    public String getResult() {
        return result;
    }

    public MessageSender getSender() {
        return sender;
    }

    public void setSender(MessageSender sender) {
        this.sender = sender;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    /**
     * Leaves out name, name_from and chatId.
     */
    @Override
    public String toString() {
        return "Mensaje{" +
                "id=" + id +
                ", type=" + type +
                ", text='" + text + '\'' +
                ", creation_date=" + creation_date +
                ", mobile='" + mobile + '\'' +
                ", mobile_from='" + mobile_from + '\'' +
                ", result='" + result + '\'' +
                ", sender=" + sender +
                ", status=" + status +
                '}';
    }
}
