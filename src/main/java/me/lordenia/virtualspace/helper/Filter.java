/*
 * Groups shared constants: an enum of message kinds, string tags naming request types such as chat
 * sending, presigning, uploading and task work, and a base URL.
 */
package me.lordenia.virtualspace.helper;

public class Filter {
    public static enum MessageType {TEXT,LINK,IMAGE,VIDEO,AUDIO,FILE}
    public static final String SEND_CHAT = "SEND_CHAT";
    public static final String GET_PRESIGN = "GET_PRESIGN";
    public static final String UPLOAD_AWS = "UPLOAD_AWS";

    public static final String CREATE_TASK = "CREATE_TASK";
    public static final String CREATE_COMMENT = "CREATE_COMMENT";
    public static final String GET_SECTIONS = "GET_SECTIONS";

    public static final String BASE_URL = "https://api.teamhub.example/";
}
