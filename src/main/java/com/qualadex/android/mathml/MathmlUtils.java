/*
 * Two static helpers for cached MathML images: getMD5Hash turns an element's markup into a hex MD5
 * key, and getColoredImage recolours a cached SVG by replacing every "currentColor" with the given
 * colour.
 */
package com.qualadex.android.mathml;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers for the cached images that stand in for MathML elements. A cached image is SVG markup
 * drawn in "currentColor", keyed by the MD5 of the element's markup.
 */
public class MathmlUtils {

    /**
     * @return - The MD5 of the text as 32 lower-case hex digits, or null when MD5 is unavailable.
     */
    @Nullable
    public static String getMD5Hash(@NonNull String text) {
        try {
            // Hashes the UTF-8 bytes, so the same markup gives the same key on every device,
            // whatever the default charset.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // %02x keeps each byte's leading zero (0x0a gives "0a") and prints a negative byte
                // as two digits (-1 gives "ff"), so the 16-byte digest always yields 32
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            Debug.e(e);
            return null;
        }
    }

    /**
     * @param cachedImageContent - SVG markup of the cached image.
     * @param textColor          - CSS colour of the surrounding text, or null to keep the markup's.
     * @return - The markup drawn in the text colour; empty when there is no cached image.
     */
    @NonNull
    public static String getColoredImage(@Nullable String cachedImageContent, @Nullable String textColor) {
        if (TextUtils.isEmpty(cachedImageContent)) {
            return "";
        }
        if (TextUtils.isEmpty(textColor)) {
            return cachedImageContent;
        }
        return cachedImageContent.replace("currentColor", textColor);
    }
}
