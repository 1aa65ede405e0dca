package com.qualadex.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.biodigital.humansdk.HKServices;
import com.biodigital.humansdk.HKServicesInterface;

public class HKHelper {

    /**
     * The singleton instance of this class.
     */
    private static HKHelper sInstance = null;

    /**
     * Flag for setup status, null means setup is unknown, true/false means setup is known.
     */
    private Boolean bIsSDKSetup;

    /**
     * Constructor.
     */
    private HKHelper() {
        Debug.v();
    }

    /**
     * Get the singleton instance of this helper.
     *
     * @return the singleton instance of this helper.
     */
    synchronized public static HKHelper getInstance() {
        Debug.v();
        if (sInstance == null) {
            // The first call may come from a thread with no Looper, so one is prepared before the
            // helper is created; an existing Looper is never replaced.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            sInstance = new HKHelper();
        }
        return sInstance;
    }

    /**
     * Is the SDK setup based on keys in the app manifest file?
     *
     * @param context to perform operation under.
     * @return true if the SDK is setup correctly, otherwise false.
     */
    private static boolean isSDKSetup(@NonNull final Context context) {
        Debug.v();
        boolean bSetup = false;
        try {
            final PackageManager packageManager = context.getPackageManager();
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                final String apiKey = applicationInfo.metaData.getString("com.biodigital.humansdk.API_KEY");
                final String apiSecret = applicationInfo.metaData.getString("com.biodigital.humansdk.API_SECRET");
                // Logs only whether the secret is set, never its value.
                Debug.v("apiKey: %s, apiSecret set: %b", apiKey, !TextUtils.isEmpty(apiSecret));
                bSetup = !TextUtils.isEmpty(apiKey) && !TextUtils.isEmpty(apiSecret);
            }
        } catch (final PackageManager.NameNotFoundException e) {
            Debug.v(e);
        }
        Debug.v("isSDKSetup: %b", bSetup);
        return bSetup;
    }

    /**
     * Destroy the singleton instance of this class.
     */
    public void destroy() {
        Debug.v();
        // Only clears the static reference; a caller still holding this object keeps its status,
        // and the next getInstance() builds a new one with an unknown status.
        sInstance = null;
    }

    /**
     * Setup the HK SDK.
     *
     * @param context to perform operation under.
     */
    public void setup(@NonNull final Context context) {
        Debug.v();

        // Check already setup with valid service response.
        if (isHKAvailable()) {
            Debug.v("SKD already setup with validated sdk response");
            return;
        }

        // Check keys are setup.
        final boolean bIsSDKSetup = isSDKSetup(context);
        Debug.v("isSDKSetup: %b", bIsSDKSetup);
        if (bIsSDKSetup) {

            // Check user privileges.
            final boolean bIsSubcriptionUser = UserHelper.isSubscriptionUser(context);
            Debug.v("isSubscriptionUser: %b", bIsSubcriptionUser);
            if (bIsSubcriptionUser) {
                Debug.v("Setting up HK service");
                // The SDK setup may run on a thread without a Looper, so one is prepared first; a
                // thread that already has one keeps it.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                // Gets the application context, so the SDK is never handed the calling Activity.
                HKServices.getInstance().setup(context.getApplicationContext(), new HKServicesInterface() {
                    @Override
                    public void onInvalidSDK() {
                        Debug.v("Invalid SDK");
                        // These callbacks can arrive after setup() returns; until one of them
                        // runs, isHKInitialized() stays false unless an earlier setup left a
                        // status.
                        HKHelper.this.bIsSDKSetup = false;
                    }
                    @Override
                    public void onModelDownloadError(final String model) {
                        Debug.v("Model Download Error: %s", model);
                    }
                    @Override
                    public void onModelDownloaded(final String model, final Integer current, final Integer total) {
                        Debug.v("Model Downloaded: %s", model);
                    }
                    @Override
                    public void onModelsLoaded() {
                        Debug.v("Modules Downloaded");
                    }
                    @Override
                    public void onValidSDK() {
                        Debug.v("Valid SDK");
                        HKHelper.this.bIsSDKSetup = true;
                    }
                });
            } else {
                Debug.v("User is not a subscription user");
                this.bIsSDKSetup = false;
            }
        } else {
            Debug.v("SDK keys are not setup for this app");
            this.bIsSDKSetup = false;
        }
    }

    /**
     * Can HK be used?
     *
     * @return true for Can HK be used, otherwise false.
     */
    public boolean isHKAvailable() {
        // Checks for null first, so the Boolean is never unboxed while the status is still
        // unknown.
        return isHKInitialized() && bIsSDKSetup;
    }

    /**
     * Is the HK setup status known?
     *
     * @return true if the HK setup status is known, otherwise false.
     */
    public boolean isHKInitialized() {
        return bIsSDKSetup != null;
    }

    /**
     * Check if a module is downloaded and ready to use or not.
     *
     * @param moduleName is the module name.
     * @return true if download is ready to use, otherwise false.
     */
    public boolean isModuleDownloaded(@NonNull final String moduleName) {
        // Asks the SDK about the module only once HK is available, so it is never queried before a
        // valid setup.
        return isHKAvailable() && HKServices.getInstance().modelDownloaded(moduleName);
    }
}
