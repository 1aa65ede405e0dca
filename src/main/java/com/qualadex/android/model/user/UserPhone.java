package com.qualadex.android.model.user;

/**
 * Body that updates the user's phone number.
 * JSON key chosen: phone.
 */
public class UserPhone extends BaseSerializer {

    private final String phone;

    public UserPhone(String phone) {
        this.phone = phone;
    }
}
