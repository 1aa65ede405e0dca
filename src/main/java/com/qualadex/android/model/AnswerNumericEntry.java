/*
 * Holds an answer's strings and checks whether they form a usable number or fraction. toString
 * serialises all four fields with Gson, so the string can be saved and read back into this class.
 */
package com.qualadex.android.model;

import android.text.TextUtils;

import com.google.gson.Gson;

/**
 * A numeric or fractional answer. The same JSON holds the user's raw answer data
 * (FlashcardState.raw_answer_data) and the correct answer (AnswerAsset.text); both are read back
 * with a plain Gson, so toString() writes exactly that JSON.
 * JSON keys chosen: numeric, numerator, denominator, unit.
 */
public class AnswerNumericEntry {

    //region Members
    private String numeric;
    private String numerator;
    private String denominator;
    private String unit;
    //endregion

    public AnswerNumericEntry() {}

    //region Validation
    /**
     * True when the numeric value parses as a number, so Double.parseDouble(getNumeric()) is safe.
     */
    public boolean hasValidNumericEntryData() {
        return isNumber(numeric);
    }

    /**
     * True when numerator and denominator both parse as numbers and the denominator is not zero.
     */
    public boolean hasValidFractionalEntryData() {
        // && stops at the first failing check, so the zero test runs only on a denominator that
        // already parsed: "3" over "0" is false, and "3" over "4" is true.
        return isNumber(numerator) && isNumber(denominator) && Double.parseDouble(denominator) != 0;
    }

    private static boolean isNumber(String value) {
        // Null and empty values are not numbers.
        if (TextUtils.isEmpty(value)) {
            return false;
        }

        try {
            // NaN and Infinity parse too, but are no number a user can answer with.
            double number = Double.parseDouble(value);
            return !Double.isNaN(number) && !Double.isInfinite(number);
        } catch (NumberFormatException e) {
            return false;
        }
    }
    //endregion

    @Override
    public String toString() {
        // Uses a new Gson on each call; fields that are null are left out of the JSON, because
        // Gson skips nulls by default.
        return new Gson().toJson(this);
    }

    //region Getters
    public String getNumeric() {
        return numeric;
    }
    public String getNumerator() {
        return numerator;
    }
    public String getDenominator() {
        return denominator;
    }
    public String getUnit() {
        return unit;
    }
    //endregion

    //region Setters
    public void setNumeric(String numeric) {
        this.numeric = numeric;
    }
    public void setNumerator(String numerator) {
        this.numerator = numerator;
    }
    public void setDenominator(String denominator) {
        this.denominator = denominator;
    }
    //endregion
}
