package com.qualadex.android.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Backend endpoint of a model class, read by reflection. The path is relative (no leading slash);
 * its first segment is also the alternate JSON array key of a response.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Api {
    /** Endpoint path relative to the API base. */
    String path();

    /** Page size of a download; 0 = no limit given. */
    int limit() default 0;

    /** Extra query parameters, e.g. "all=true". */
    String params() default "";

    /** Whether only the changes since the last sync are downloaded. */
    boolean deltas() default true;
}
