/*
 * Source-only annotation that holds the two checklist context string constants.
 */
package com.qualadex.android.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ChecklistContext {

    String ADDON = "AddOn";
    String ONBOARDING = "Onboarding";

}
