/*
 * Plain data holder whose public fields Gson fills by matching field names, so renaming a field
 * changes which JSON key it reads; numbers left unset stay zero.
 */
package com.qualadex.android.model;

/**
 * Share message of the home screen, read with plain Gson from a product var. The delay (after
 * purchase) and the interval (between two showings) are in days.
 */
public class HomeShareData {
    public String title;
    public String text;
    public String button_text;
    public String message_text;
    public String url;
    public String sc;
    public int attachment_id;
    public int message_delay;
    public int message_interval;
}
