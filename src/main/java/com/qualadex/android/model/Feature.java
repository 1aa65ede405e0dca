/*
 * Declares a source-retained annotation whose four string constants name app features; the
 * annotation itself is discarded after compilation.
 */
package com.qualadex.android.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface Feature {
	String CUSTOM_QUIZZES = "Custom Quizzes";
	String POSSIBLITY_OF_PASSING = "Possibility of Passing";
	String PROGRESS = "Progress";
	String ADVANCED_FLASHCARD_STATS = "Advanced Flashcard Stats";
}
