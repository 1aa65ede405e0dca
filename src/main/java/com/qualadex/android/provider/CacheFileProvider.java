/*
 * Serves files from the app's cache directory to other apps as read-only file descriptors, reading
 * the path of the content URI as a path inside that directory. Only openFile does real work: it
 * canonicalises both the requested file and the cache directory, and opens the file only when the
 * first lies strictly inside the second. Every other provider call is a no-op.
 */
package com.qualadex.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the files of the app's cache directory read-only by their path, e.g. the screenshot
 * that the support e-mail attaches as content://&lt;authority&gt;//screenshot (Utils.SupportEmailIntentBuilder).
 */
public class CacheFileProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // There is nothing to set up, and returning true reports a successful start.
        return true;
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        File cacheDir = getContext().getCacheDir();
        // File joins the URI path under cacheDir, so //screenshot names the file screenshot
        // directly inside it.
        File file = new File(cacheDir, uri.getPath());
        String filePath;
        String cachePath;
        // Canonical paths resolve .. segments and symbolic links, so the check below compares real
        // locations; a resolution failure is reported as not found.
        try {
            filePath = file.getCanonicalPath();
            cachePath = cacheDir.getCanonicalPath();
        } catch (IOException e) {
            throw new FileNotFoundException(uri.toString());
        }
        // Adding the separator rejects the cache directory itself and siblings such as cache2,
        // whose paths start with cachePath but are not inside it.
        if (!filePath.startsWith(cachePath + File.separator)) {
            throw new FileNotFoundException(uri.toString());
        }
        // The mode argument is ignored, so the file always opens read-only; a missing file raises
        // FileNotFoundException.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * query, getType, insert, delete and update return null or 0 for every URI.
     */
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
