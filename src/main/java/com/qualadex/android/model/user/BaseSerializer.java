package com.qualadex.android.model.user;

import com.google.gson.Gson;

/**
 * A request body for the user endpoint: toString() gives the JSON of the subclass's fields.
 */
public abstract class BaseSerializer {

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
