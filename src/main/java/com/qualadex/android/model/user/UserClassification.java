package com.qualadex.android.model.user;

/**
 * Body that updates the user's classification.
 * JSON key chosen: classification.
 */
public class UserClassification extends BaseSerializer {

    private final String classification;

    public UserClassification(String classification) {
        this.classification = classification;
    }
}
