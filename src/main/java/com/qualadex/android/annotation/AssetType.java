/*
 * Runtime annotation on a type that holds the backend's type name of an asset; runtime retention
 * lets it be read by reflection.
 */
package com.qualadex.android.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Type name of an asset as the backend names it ("Topic", "Deck" …); read by BaseAsset.getType().
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AssetType {
    String type();
}
