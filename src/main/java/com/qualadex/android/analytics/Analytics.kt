/*
 * Fans analytics calls out to several SDKs at once: Localytics, Airship, Firebase Analytics and
 * Crashlytics, Facebook app events, AppsFlyer and Apptimize. Each SDK is reached only when its own
 * flag or reference shows it was set up. initialize must run first: it registers a
 * purchase-receipt observer, sets up the SDKs and only then marks the object ready. Public methods
 * that check readiness throw until that has happened. Ad-ID data comes from a cached preference at
 * once and is refreshed by a background coroutine that hands its result back on the main thread.
 */
package com.qualadex.android.analytics

import android.app.Application
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.annotation.VisibleForTesting
import androidx.core.os.bundleOf
import androidx.preference.PreferenceManager
import com.appsflyer.AppsFlyerLib
import com.apptimize.Apptimize
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.qualadex.android.ApptimizeHelper
import com.qualadex.android.AssetHelper
import com.qualadex.android.DailyStreakHelper
import com.qualadex.android.Debug
import com.qualadex.android.MessageHelper
import com.qualadex.android.R
import com.qualadex.android.UserHelper
import com.qualadex.android.Utils
import com.qualadex.android.activity.UserAccountActivity
import com.qualadex.android.model.App
import com.qualadex.android.model.PurchaseOrderAsset
import com.qualadex.android.provider.DatabaseContract
import com.localytics.androidx.AnalyticsListenerAdapter
import com.localytics.androidx.Customer
import com.localytics.androidx.Localytics
import com.urbanairship.UAirship
import com.urbanairship.analytics.CustomEvent
import com.urbanairship.contacts.EmailRegistrationOptions
import com.urbanairship.push.NotificationActionButtonInfo
import com.urbanairship.push.NotificationInfo
import com.urbanairship.push.NotificationListener
import com.urbanairship.push.PushTokenListener
import java.math.BigDecimal
import java.util.Calendar
import java.util.Currency
import java.util.Date
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object Analytics {

    /**
     * Preference keys under which the last ad ID and its limit-ad-tracking flag are cached, so a
     * later start can restore adInfo before the fresh lookup finishes.
     */
    private const val PREFS_ADINFO_ID = "prefs_adinfo_id"
    private const val PREFS_ADINFO_LAT = "prefs_adinfo_lat"

    /**
     * Handle of the background ad-ID lookup started in setupThirdPartySDKs, kept so
     * cancelActiveJobs can stop it.
     */
    private var adIdInfoJob: Job? = null

    /**
     * Readiness flags; each is set once, when its setup step completes, and no code here clears
     * it. isInitialized is set at the end of initialize, isLocalyticsInitialized only when a
     * Localytics key was found, isCrashlyticsInitialized only if its setup threw nothing, and
     * isAirshipInitialized only by setAirshipInitialized.
     */
    private var isInitialized = false
    private var isAirshipInitialized = false
    private var isLocalyticsInitialized = false
    private var isCrashlyticsInitialized = false

    /**
     * Assigned during setup; until then every Firebase call is skipped through the safe-call.
     */
    private var firebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Snapshot of the advertising ID and whether limit-ad-tracking is on. It is built either from
     * a live lookup or from the cached preferences.
     */
    data class AdInfo(
            val id: String,
            val lat: Boolean
    )

    /**
     * Stays null unless the Facebook SDK was already initialized when setup ran, so every Facebook
     * call here is skipped in that case.
     */
    @VisibleForTesting
    var facebookLogger: AppEventsLogger? = null
        private set

    @JvmStatic
    fun flush(context: Context, appStartTime: Long) {
        // Adds the whole seconds since appStartTime to the usage-time profile attribute. Integer
        // division drops the remainder, so 12,999 ms counts as 12. The increment only reaches
        // Localytics once it is set up.
        val property = context.getString(R.string.property_usage_time)
        val increment = (System.currentTimeMillis() - appStartTime) / 1000
        incrementProfileProperty(property, increment)

        // Facebook Flush
        facebookLogger?.flush()
    }

    /**
     * Written only by updateAdInfo, which runs on the main thread. identify and the Crashlytics
     * setup read it, so they see null until a cached or live value has arrived.
     */
    @JvmStatic
    var adInfo: AdInfo? = null
        private set

    /**
     * The ad-ID client blocks, so it runs on the caller's scope; setup passes a Default-dispatcher
     * scope.
     */
    private fun getAdIdInfo(scope: CoroutineScope, context: Context): Job {
        return scope.launch {
            // Any failure turns into null, and updateAdInfo then falls back to the cached
            // preferences instead of clearing adInfo.
            val adIdInfo = try {
                AdvertisingIdClient.getAdvertisingIdInfo(context)
            } catch (e: Exception) {
                Debug.e(e)
                null
            }

            // Switches to Main so that adInfo and the preferences are written on one thread.
            withContext(Dispatchers.Main) {
                updateAdInfo(context, adIdInfo)
            }
        }
    }

    /**
     * Normalizes names and values for Firebase: it cuts to 40 characters for event names and keys,
     * or 100 for values, then lowercases and turns each space into an underscore. Null becomes "".
     */
    private fun getFirebaseEventValidValue(
            eventOrProperty: String?,
            isEventOrKey: Boolean
    ): String {
        // For example, "Quiz Done" gives "quiz_done", and a 55-character event name keeps only its
        // first 40 characters before that mapping.
        val maxLength = if (isEventOrKey) 40 else 100
        return eventOrProperty
                ?.substring(0, min(eventOrProperty.length, maxLength))
                ?.lowercase(Locale.getDefault())?.replace(" ".toRegex(), "_")
                ?: ""
    }

    /**
     * Returns null whenever Localytics was not set up, rather than touching the SDK.
     */
    @JvmStatic
    fun getLocalyticsDimension(dimension: Int): String? {
        return if (isLocalyticsInitialized) Localytics.getCustomDimension(dimension) else null
    }

    /**
     * Reads a dimension as a counter. A missing value, Localytics not set up, or text that does
     * not parse all give 0; "7" gives 7.
     */
    @JvmStatic
    fun getLocalyticsDimensionAsInt(dimension: Int): Int {
        return try {
            getLocalyticsDimension(dimension)?.toInt() ?: 0
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Identify the user.
     * [identifyingProperties] is read for the "first_name" string resource key
     * and the R.string.property_result_code key.
     */
    @JvmStatic
    fun identify(context: Context, identifyingProperties: Map<String, String>) {
        Debug.v()
        // Throws RuntimeException before initialize has finished.
        requireInitialized()

        // The user may be null, for example with no active user; then the fallbacks below give id
        // 0, an empty email and null for the other fields.
        val user = AssetHelper.loadUser(context, UserHelper.getActiveUser(context))
        Debug.v("user: %s", user)

        // An absent key gives 0. A present but non-numeric value makes toInt throw, and that
        // exception leaves identify.
        val resultCode = identifyingProperties[context.getString(R.string.property_result_code)]?.toInt() ?: 0

        // The key is the text of the first_name resource, not a literal "first_name".
        val firstName = identifyingProperties[context.getString(R.string.first_name)]
                ?: ""

        val userId = user?.id ?: 0
        val email = user?.email ?: ""
        val accountType = user?.accountType
        val classification = user?.classification
        val institution = user?.institution
        val zipCode = user?.zipCode ?: ""
        val marketingSegment = user?.marketingSegment

        // Crashlytics gets the numeric id as a string, so a missing user is reported as "0".
        if (isCrashlyticsInitialized) {
            FirebaseCrashlytics.getInstance().setUserId(userId.toString())
            FirebaseCrashlytics.getInstance().setCustomKey(
                    context.getString(R.string.property_user_tester),
                    user?.isTester ?: false
            )
        }

        // Apptimize is called without a readiness check; it gets the user id and two attributes,
        // which may be null.
        Apptimize.setCustomerUserId(userId.toString())
        Apptimize.setUserAttribute(context.getString(R.string.property_user_classification), classification)
        Apptimize.setUserAttribute(context.getString(R.string.property_marketing_segment), marketingSegment)

        // The Localytics customer uses the email as both customer id and email address, so an
        // unknown user is tagged with an empty id.
        if (isLocalyticsInitialized) {
            /*
             * Set up customer
             */
            val customer = Customer.Builder()
                    .setCustomerId(email)
                    .setEmailAddress(email)
                    .setFirstName(firstName)
                    .build()

            /*
             * General Attributes
             */
            Localytics.setProfileAttribute(
                    context.getString(R.string.property_google_advertising_id),
                    adInfo?.id
            )
            // Calling toString on a null Boolean gives "null", so with no ad info the attribute is
            // the text "null", not an absent value.
            Localytics.setProfileAttribute(
                    context.getString(R.string.property_google_advertising_lat),
                    adInfo?.lat.toString()
            )
            Localytics.setProfileAttribute(
                    context.getString(R.string.property_android_user),
                    "true"
            )
            // The app-name attribute is refreshed on every identify, on top of the APP_NAME
            // dimension set at each session open.
            Localytics.setProfileAttribute(
                    context.getString(R.string.property_app_name),
                    App.getInstance(context).productName
            )

            /*
             * FirstName
             */
            Localytics.setProfileAttribute(
                    context.getString(R.string.first_name),
                    customer.firstName
            )

            /*
             * Custom Dimensions
             */
            Localytics.setCustomDimension(LocalyticsCustomDimensions.EMAIL, email)
            // These dimensions receive the raw nullable user fields, unlike EMAIL, which falls
            // back to "".
            Localytics.setCustomDimension(LocalyticsCustomDimensions.USER_ACCOUNT_TYPE, accountType)
            Localytics.setCustomDimension(LocalyticsCustomDimensions.USER_CLASSIFICATION, classification)
            Localytics.setCustomDimension(LocalyticsCustomDimensions.USER_INSTITUTION, institution)
            Localytics.setCustomDimension(LocalyticsCustomDimensions.MARKETING_SEGMENT, marketingSegment)

            /*
             * Tagging customer
             */
            Localytics.setCustomerId(customer.customerId)
            Localytics.setCustomerEmail(customer.emailAddress)
            Localytics.setCustomerFirstName(customer.firstName)

            // Maps the account-screen result code to a Localytics login, registration or logout
            // tag, with the sign-in method given as the native, Facebook or Google value string.
            // Codes that match no branch tag nothing.
            when (resultCode) {
                // Native login
                UserAccountActivity.RESULT_USER_LOGGED_IN -> {
                    Localytics.tagCustomerLoggedIn(
                            customer,
                            context.getString(R.string.value_native),
                            null
                    )
                }
                // Native registration
                UserAccountActivity.RESULT_USER_SIGNED_UP -> {
                    Localytics.tagCustomerRegistered(
                            customer,
                            context.getString(R.string.value_native),
                            null
                    )
                }
                // Logout
                UserAccountActivity.RESULT_USER_LOGGED_OUT -> {
                    // Logout sends no customer object, only the call with null attributes.
                    Localytics.tagCustomerLoggedOut(null)
                }
                // Facebook login
                UserAccountActivity.RESULT_USER_LOGGED_IN_FACEBOOK -> {
                    Localytics.tagCustomerLoggedIn(
                            customer,
                            context.getString(R.string.value_facebook),
                            null
                    )
                }
                // Facebook registration
                UserAccountActivity.RESULT_USER_SIGNED_UP_FACEBOOK -> {
                    Localytics.tagCustomerRegistered(
                            customer,
                            context.getString(R.string.value_facebook),
                            null
                    )
                }
                // Google login
                UserAccountActivity.RESULT_USER_LOGGED_IN_GOOGLE -> {
                    Localytics.tagCustomerLoggedIn(
                            customer,
                            context.getString(R.string.value_google),
                            null
                    )
                }
                // Google registration
                UserAccountActivity.RESULT_USER_SIGNED_UP_GOOGLE -> {
                    Localytics.tagCustomerRegistered(
                            customer,
                            context.getString(R.string.value_google),
                            null
                    )
                }
            }

            /*
             * Payment Method
             */
            val purchaseOrders = AssetHelper
                    .loadPurchaseOrdersOwned(
                            context.contentResolver,
                            user,
                            App.getInstance(context).purchaseOrderTypeName,
                            false,
                            true,
                            false,
                            false,
                            false
                    )
            // When the user owns any orders, the payment method is taken from the last order in
            // the loaded list. It may be null if that order has no receipt or method. With no
            // orders, the dimension keeps its earlier value.
            if (purchaseOrders.isNotEmpty()) {
                val paymentMethod = purchaseOrders.last()
                        .purchaseReceipt
                        ?.paymentMethod
                Localytics.setCustomDimension(LocalyticsCustomDimensions.PAYMENT_METHOD, paymentMethod)
            }
        }

        // On Airship the contact is keyed by email: the email is registered, the contact is
        // identified with it, and then a batch of attributes is staged.
        if (isAirshipInitialized) {
            // Passes options(null, false) from Airship's email registration API, so no commercial
            // opt-in date is given.
            UAirship.shared().contact.registerEmail(
                    email,
                    EmailRegistrationOptions.options(null, false)
            )
            UAirship.shared().contact.identify(email)

            // Every attribute below is staged on one editor and sent only by the apply call
            // further down. Keys go through normalizeAirshipKey so that they match the names used
            // elsewhere for Airship.
            val editor = UAirship.shared().contact.editAttributes()
            editor.setAttribute(
                    MessageHelper.normalizeAirshipKey(context.getString(R.string.property_app_name)),
                    App.getInstance(context).productName.toString()
            )
            editor.setAttribute(
                    MessageHelper.normalizeAirshipKey(context.getString(R.string.first_name)),
                    firstName
            )
            editor.setAttribute(
                    MessageHelper.normalizeAirshipKey(context.getString(R.string.property_id)),
                    email
            )
            editor.setAttribute(
                    MessageHelper.normalizeAirshipKey(context.getString(R.string.property_email)),
                    email
            )
            editor.setAttribute(
                    MessageHelper.normalizeAirshipKey(context.getString(R.string.property_user_classification)),
                    classification.toString()
            )
            editor.setAttribute(
                    MessageHelper.normalizeAirshipKey(context.getString(R.string.property_user_institution)),
                    institution.toString()
            )
            editor.setAttribute(
                    MessageHelper.normalizeAirshipKey(context.getString(R.string.property_marketing_segment)),
                    marketingSegment.toString()
            )
            editor.setAttribute(
                    MessageHelper.normalizeAirshipKey(context.getString(R.string.property_qotd_enabled)),
                    "true"
            )
            editor.setAttribute(
                    MessageHelper.normalizeAirshipKey(context.getString(R.string.property_google_advertising_id)),
                    adInfo?.id ?: "0"
            )
            editor.setAttribute(
                    MessageHelper.normalizeAirshipKey(context.getString(R.string.property_google_advertising_lat)),
                    adInfo?.lat.toString()
            )
            editor.setAttribute(
                    MessageHelper.normalizeAirshipKey(context.getString(R.string.property_zip_code)),
                    zipCode
            )
            // The install time is scaled by 1000, from seconds to milliseconds, before it becomes
            // a Date.
            editor.setAttribute(
                    MessageHelper.normalizeAirshipKey(context.getString(R.string.property_first_installed_app)),
                    Date(Utils.getAppInstallTime(context) * 1000L)
            )
            // If "LastOpenedApp" was never stored, the current time is sent instead.
            editor.setAttribute(
                    MessageHelper.normalizeAirshipKey(context.getString(R.string.property_last_opened_app)),
                    Date(
                            PreferenceManager.getDefaultSharedPreferences(context)
                                    .getLong("LastOpenedApp", System.currentTimeMillis())
                    )
            )

            // Send Question Streak Days
            val streakDays = DailyStreakHelper.getDailyStreak(
                    context,
                    AssetHelper.loadQuestionsAnsweredCounts(context.contentResolver, null)
            )
            // The streak is computed from the answered-question counts and sent as text.
            editor.setAttribute(
                    MessageHelper.normalizeAirshipKey(context.getString(R.string.property_question_streak_days)),
                    streakDays.toString()
            )

            val upgradeStatus = UserHelper.getUpgradeStatus(context)
            // A missing first order or receipt gives 0, which below means "never purchased".
            val purchasedAt = upgradeStatus.firstPurchaseOrder?.purchaseReceipt?.purchasedAt ?: 0L

            // True for every status except NOT_UPGRADEABLE_APP and NO_UPGRADE_AVAILABLE. The
            // active-subscriber attribute below is its negation: with NO_UPGRADE_AVAILABLE it is
            // false, so active is "true".
            val isPurchasedOrderSubscription = UserHelper.UpgradeStatus.Status.NOT_UPGRADEABLE_APP != upgradeStatus.status &&
                    UserHelper.UpgradeStatus.Status.NO_UPGRADE_AVAILABLE != upgradeStatus.status

            // Lapsed needs both a past purchase and a status other than the two above. For
            // example, purchasedAt 1700000000000 with an upgradeable status gives lapsed "true"
            // and active "false". A purchasedAt of 0 always gives lapsed "false".
            val isLapsedMember = purchasedAt > 0 && isPurchasedOrderSubscription

            /**
             * Set only if applicable.
             */
            if (purchasedAt > 0) {
                // Send First Subscribed Date
                editor.setAttribute(
                        MessageHelper.normalizeAirshipKey(context.getString(R.string.property_first_subscribed)),
                        Date(purchasedAt)
                )
            }

            // Active Member
            editor.setAttribute(
                    MessageHelper.normalizeAirshipKey(context.getString(R.string.property_active_subscriber)),
                    (!isPurchasedOrderSubscription).toString()
            )

            // Lapsed Member
            editor.setAttribute(
                    MessageHelper.normalizeAirshipKey(context.getString(R.string.property_lapsed_subscriber)),
                    isLapsedMember.toString()
            )

            // Sends all staged contact attributes in one batch. Without this call none of the
            // edits above take effect.
            editor.apply()

            // Mirrors the Localytics login, registration and logout tags as Airship custom events.
            // The three login codes share one event, and so do the three sign-up codes.
            when (resultCode) {
                UserAccountActivity.RESULT_USER_LOGGED_IN, UserAccountActivity.RESULT_USER_LOGGED_IN_FACEBOOK, UserAccountActivity.RESULT_USER_LOGGED_IN_GOOGLE -> {
                    CustomEvent.newBuilder(context.getString(R.string.event_localytics_logged_in))
                            .build()
                            .track()
                }
                UserAccountActivity.RESULT_USER_SIGNED_UP, UserAccountActivity.RESULT_USER_SIGNED_UP_FACEBOOK, UserAccountActivity.RESULT_USER_SIGNED_UP_GOOGLE -> {
                    CustomEvent.newBuilder(context.getString(R.string.event_localytics_registered))
                            .build()
                            .track()
                }
                UserAccountActivity.RESULT_USER_LOGGED_OUT -> {
                    CustomEvent.newBuilder(context.getString(R.string.event_localytics_logged_out))
                            .build()
                            .track()
                }
            }
        }

        /**
         * [AppsFlyer]
         */
        if (resultCode == UserAccountActivity.RESULT_USER_SIGNED_UP ||
                resultCode == UserAccountActivity.RESULT_USER_SIGNED_UP_FACEBOOK ||
                resultCode == UserAccountActivity.RESULT_USER_SIGNED_UP_GOOGLE) {
            // AppsFlyer gets a completed-registration event only for the three sign-up codes,
            // carrying the numeric user id and the email.
            val eventMap = mapOf(
                    "af_customer_user_id" to userId,
                    "af_param_1" to email
            )
            AppsFlyerLib.getInstance().logEvent(
                    context,
                    "af_complete_registration",
                    eventMap
            )
        }

        /**
         * Updates: Purchased Product(s) & Trial Status
         */
        updatePurchasedPackageInfo(context)
        // Both refreshes also run from the purchase-receipt observer; they are repeated here so a
        // newly identified user's purchases and trial state are pushed at once.
        updateTrialStatus(context)

        /*
         * App Store
         */
        if (isCrashlyticsInitialized) {
            // The installer package decides the store key. The Play Store package maps to the
            // Google Play value, and any other installer or none maps to the unavailable value.
            val installerPackageName = context.packageManager.getInstallerPackageName(context.packageName)
            var appStore = if (installerPackageName != null) {
                when (installerPackageName) {
                    "com.android.vending" -> context.getString(R.string.value_google_play)
                    else -> null
                }
            } else {
                context.getString(R.string.property_unavailable)
            }

            // Covers the non-null installer that is not the Play Store, which the when above
            // leaves as null.
            if (appStore == null) {
                appStore = context.getString(R.string.property_unavailable)
            }

            FirebaseCrashlytics.getInstance().setCustomKey(
                    context.getString(R.string.property_app_store),
                    appStore
            )
        }
    }

    /**
     * Localytics custom-dimension indexes, 0 to 16, used as the first argument to
     * setCustomDimension. The annotation itself is kept only in source.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class LocalyticsCustomDimensions {
        companion object {
            const val EMAIL = 0
            const val HIGHEST_OWNED_PRODUCT_TIER = 1
            const val TRIAL = 2
            const val WIFI = 3
            const val BETA = 4
            const val WEB_APP = 5
            const val APP_NAME = 6
            const val PAYMENT_METHOD = 7
            const val SUBSCRIPTION_PURCHASE_ORDER = 8
            const val SESSION_COUNT = 9
            const val ANSWERED_PRACTICE_QUESTIONS = 10
            const val WUX = 11
            const val USER_ACCOUNT_TYPE = 12
            const val USER_CLASSIFICATION = 13
            const val USER_INSTITUTION = 14
            const val MARKETING_SEGMENT = 15
            const val RATE_LIMIT_TIMES_HIT = 16
        }
    }

    /**
     * [incrementCustomDimension]
     * [customDimension] - Only 9, 10 and 16 are also mirrored to Airship
     */
    @JvmStatic
    fun incrementCustomDimension(context: Context, customDimension: Int) {
        Debug.v()
        // Throws before initialize has finished, even though the counter only exists in
        // Localytics.
        requireInitialized()

        if (isLocalyticsInitialized) {
            // Reads the current value, adds one and writes it back. A dimension holding "4"
            // becomes "5", and an unset or non-numeric one becomes "1".
            val useCount: Int = getLocalyticsDimensionAsInt(customDimension) + 1
            Localytics.setCustomDimension(customDimension, useCount.toString())

            // Only SESSION_COUNT, ANSWERED_PRACTICE_QUESTIONS and RATE_LIMIT_TIMES_HIT are copied
            // to Airship, as integer contact attributes.
            if (isAirshipInitialized) {
                val editor = UAirship.shared().contact.editAttributes()
                when (customDimension) {
                    LocalyticsCustomDimensions.SESSION_COUNT -> {
                        editor.setAttribute(
                                MessageHelper.normalizeAirshipKey(context.getString(R.string.property_session_count)),
                                useCount
                        )
                    }
                    LocalyticsCustomDimensions.ANSWERED_PRACTICE_QUESTIONS -> {
                        editor.setAttribute(
                                MessageHelper.normalizeAirshipKey(context.getString(R.string.property_answered_practice_questions)),
                                useCount
                        )
                    }
                    LocalyticsCustomDimensions.RATE_LIMIT_TIMES_HIT -> {
                        editor.setAttribute(
                                MessageHelper.normalizeAirshipKey(context.getString(R.string.property_rate_limit_times_hit)),
                                useCount
                        )
                    }
                }
                // Runs for every dimension; for the ones not mirrored, the editor has nothing
                // staged.
                editor.apply()
            }
        }
    }

    /**
     * [incrementProfileProperty]
     * [propertyToIncrement] - property to increment
     * [valueToIncrement] - Value to increment
     */
    @JvmStatic
    fun incrementProfileProperty(propertyToIncrement: String, valueToIncrement: Long) {
        // Needs no readiness check: without Localytics the call is silently dropped.
        Debug.v()
        if (isLocalyticsInitialized)
            Localytics.incrementProfileAttribute(propertyToIncrement, valueToIncrement)
    }

    /**
     * Guard used by identify, incrementCustomDimension, syncAnalyticsData, trackEvent and
     * trackPurchase; it throws with "Analytics not initialized!" until initialize has run.
     */
    private fun requireInitialized(): Boolean {
        if (!isInitialized) {
            throw RuntimeException("Analytics not initialized!")
        }
        return isInitialized
    }

    /**
     * Despite the name, it writes an Airship associated identifier on the analytics side, not a
     * contact attribute. It does nothing until setAirshipInitialized has run.
     */
    @JvmStatic
    fun setAirshipAttribute(attributeKey: String, attributeValue: String) {
        Debug.v("attributeKey: %s, attributeValue: %s", attributeKey, attributeValue)
        if (isAirshipInitialized)
            UAirship.shared().getAnalytics().editAssociatedIdentifiers()
                    .addIdentifier(attributeKey, attributeValue)
                    .apply()
    }

    /**
     * Called from outside once Airship is ready, separately from initialize. It sets the flag and
     * then hooks token, push and notification listeners.
     */
    @JvmStatic
    fun setAirshipInitialized(context: Context, airship: UAirship) {
        Debug.v()
        // Set before the listeners are added, so push events handled through trackEvent can reach
        // Airship.
        isAirshipInitialized = true

        // The token and push listeners only log; they send nothing to analytics.
        airship.pushManager.addPushTokenListener(PushTokenListener { token ->
            Debug.v("Airship - Token: %s", token)
        })

        airship.pushManager.addPushListener { message, notificationPosted ->
            Debug.v("Airship - Notification received")
        }

        // Only the posted and opened callbacks produce analytics events, and both go through
        // trackPushNotification and so trackEvent. The context captured here is used for resource
        // strings when a notification arrives.
        airship.pushManager.setNotificationListener(object : NotificationListener {
            override fun onNotificationPosted(notificationInfo: NotificationInfo) {
                Debug.v("Airship - Notification Posted")

                val event = context.getString(R.string.event_received_push_notification_message)
                trackPushNotification(context, notificationInfo, event)
            }

            // Returning false does not consume the open, so Airship's own handling still applies.
            override fun onNotificationOpened(notificationInfo: NotificationInfo): Boolean {
                Debug.v("Airship - Notification Opened")

                val event = context.getString(R.string.event_opened_push_notification_message)
                trackPushNotification(context, notificationInfo, event)

                // If an open arrives before initialize has finished, the trackEvent call above
                // throws.
                return false
            }

            override fun onNotificationForegroundAction(notificationInfo: NotificationInfo, notificationActionButtonInfo: NotificationActionButtonInfo): Boolean {
                Debug.v("Airship - Notification Tapped")
                return false
            }

            override fun onNotificationBackgroundAction(notificationInfo: NotificationInfo, notificationActionButtonInfo: NotificationActionButtonInfo) {
                Debug.v("Airship - Notification Background Action Tapped")
            }

            override fun onNotificationDismissed(notificationInfo: NotificationInfo) {
                Debug.v("Airship - Notification Dismissed")
            }
        })
    }

    /**
     * Sets a dimension directly, replacing its value. It does nothing without Localytics.
     */
    @JvmStatic
    fun setLocalyticsCustomDimension(dimension: Int, value: String) {
        Debug.v("dimension: %s, value: %s", dimension, value)

        if (isLocalyticsInitialized)
            Localytics.setCustomDimension(dimension, value)
    }

    @JvmStatic
    fun syncAnalyticsData(context: Context) {
        Debug.v()
        requireInitialized()

        /*
         * Apptimize Config
         */
        val apptimizeConfig = ApptimizeHelper.getAllApptimizeValues(context)
        // Copies every Apptimize value into Localytics profile attributes and Airship identifiers,
        // and tags one Localytics event per experiment the user is enrolled in.
        Debug.v("apptimizeConfig: %s", apptimizeConfig)
        // Profile attributes are set even for null values here; the Airship branch below skips
        // nulls.
        if (isLocalyticsInitialized) {
            /*
             * Localytics Profile Attributes
             */
            apptimizeConfig.entries.forEach { (key, value) ->
                Localytics.setProfileAttribute(key, value)
            }
        }

        /*
         * Tag Apptimize Experiments
         */
        Apptimize.getTestInfo()?.entries?.forEach { (_, value) ->
            if (value != null) {
                // The event properties carry the test name, the variant name, and both joined with
                // a hyphen, for example "Onboarding-B".
                val eventProperties = mapOf(
                        context.getString(R.string.property_name) to value.testName,
                        context.getString(R.string.property_variation) to value.enrolledVariantName,
                        context.getString(R.string.property_name_and_variation) to "${value.testName}-${value.enrolledVariantName}"
                )

                // This tagEvent call is not wrapped in the Localytics flag check used elsewhere.
                Localytics.tagEvent(
                        context.getString(R.string.event_apptimize_experiment),
                        eventProperties
                )
            }
        }

        /*
         * Airship Attributes
         */
        if (isAirshipInitialized) {
            // All identifiers are staged on one editor and sent together by apply.
            val editor = UAirship.shared().analytics.editAssociatedIdentifiers()
            apptimizeConfig.entries.forEach { (key, value) ->
                if (value != null) {
                    editor.addIdentifier(key, value)
                }
            }
            editor.apply()
        }
    }

    /**
     * Sends a screen view to Localytics when set up and to Firebase. The tag goes to Firebase as
     * the screen name without the length and case normalization used for events.
     */
    @JvmStatic
    fun tagScreen(tag: String) {
        Debug.v("screenTag: %s", tag)

        if (isLocalyticsInitialized)
            Localytics.tagScreen(tag)

        /* Firebase */
        firebaseAnalytics?.apply {
            // Logs Firebase's standard screen-view event with the tag as its screen-name
            // parameter.
            logEvent(
                    FirebaseAnalytics.Event.SCREEN_VIEW,
                    bundleOf(
                            FirebaseAnalytics.Param.SCREEN_NAME to tag
                    )
            )
        }
    }

    @JvmStatic
    @JvmOverloads
    fun trackEvent(event: String, eventProperties: Map<String, String?> = emptyMap()) {
        Debug.v()
        // Throws until initialize has finished, even when every SDK reference would allow the
        // call.
        requireInitialized()

        /* Facebook */
        facebookLogger?.logEvent(event)

        /* Localytics */
        if (isLocalyticsInitialized)
            // Localytics receives the property map exactly as given, null values included.
            Localytics.tagEvent(event, eventProperties)

        /* Airship */
        if (isAirshipInitialized) {
            // For Airship, null property values are replaced with the text "null".
            val eventBuilder = CustomEvent.newBuilder(event)
            eventProperties.entries.forEach {
                eventBuilder.addProperty(it.key, it.value ?: "null")
            }
            eventBuilder.build().track()
        }

        /* Firebase */
        firebaseAnalytics?.apply {
            // Firebase receives the event name and every key cut to 40 characters, and every value
            // cut to 100, all lowercased with spaces as underscores. A null value becomes "".
            logEvent(
                    getFirebaseEventValidValue(event, true),
                    bundleOf().apply {
                        eventProperties.entries.forEach {
                            putString(
                                    getFirebaseEventValidValue(it.key, true),
                                    getFirebaseEventValidValue(it.value, false)
                            )
                        }
                    }
            )
        }

        /* Crashlytics Logging */
        if (isCrashlyticsInitialized)
            // Only the event name reaches the Crashlytics log, not its properties.
            FirebaseCrashlytics.getInstance().log(event)
    }

    /**
     * Reports one purchase to every SDK. priceCents is in cents, and most SDKs get it scaled by
     * 100, so 1999 becomes 19.99. The currency is read from purchaseProperties.
     */
    @JvmStatic
    fun trackPurchase(context: Context, priceCents: Long, purchaseProperties: Map<String, String>) {
        Debug.v()
        requireInitialized()

        /*
         * Save Currency
         */
        val localCurrency = purchaseProperties[context.getString(R.string.property_currency)]

        /*
         * Facebook
         */
        facebookLogger?.apply {
            // The logged amount is priceCents divided by 100 as a Float, then widened to Double
            // for BigDecimal.
            logPurchase(BigDecimal((priceCents / 100f).toDouble()),
                    try {
                        // Currency.getInstance throws on a null or unknown code; the fallback then
                        // uses the device default locale's currency.
                        Currency.getInstance(localCurrency)
                    } catch (e: Exception) {
                        Debug.e(e)
                        Currency.getInstance(Locale.getDefault())
                    }
            )

            // A track-charge event is logged after the purchase itself.
            logEvent(context.getString(R.string.event_track_charge))
        }

        /*
         * Localytics
         */
        if (isLocalyticsInitialized) {
            // A missing product id becomes "0" before the lookup; if no order is found, both the
            // item id and the name fall back to the n/a string.
            val purchaseOrderId = purchaseProperties[context.getString(R.string.property_product_id)]
                    ?: "0"

            val purchaseOrder = AssetHelper.loadPurchaseOrder(context.contentResolver, purchaseOrderId)

            val itemId = purchaseOrder?.id?.toString()
                    ?: context.getString(R.string.value_na)

            val itemName = purchaseOrder?.name
                    ?: context.getString(R.string.value_na)

            // Localytics receives the price in cents, not scaled by 100.
            Localytics.tagPurchased(
                    itemName,
                    itemId,
                    null,
                    priceCents,
                    purchaseProperties
            )
        }

        /*
         * Airship
         */
        if (isAirshipInitialized) {
            // Airship gets the scaled price as its event value, with null property values sent as
            // the text "null".
            val customEvent = CustomEvent.newBuilder(context.getString(R.string.event_localytics_purchased))
                    .setEventValue((priceCents / 100f).toDouble())
                    .apply {
                        purchaseProperties.forEach {
                            addProperty(it.key, it.value ?: "null")
                        }
                    }
                    .build()
            customEvent.track()
        }

        /*
         * Firebase
         */
        firebaseAnalytics?.apply {
            // Firebase gets the raw cents for both VALUE and PRICE, and the product id normalized
            // as a value.
            val purchaseProperty = purchaseProperties[context.getString(R.string.property_product_id)]

            val bundle = bundleOf(
                    FirebaseAnalytics.Param.ITEM_ID to getFirebaseEventValidValue(purchaseProperty, false),
                    FirebaseAnalytics.Param.VALUE to priceCents,
                    FirebaseAnalytics.Param.PRICE to priceCents,
                    FirebaseAnalytics.Param.CURRENCY to localCurrency
            )

            // The track-charge string is logged first as a general event.
            logEvent(getFirebaseEventValidValue(context.getString(R.string.event_track_charge), true), bundle)

            // Then a product-specific event is logged as track charge, "_", then the product id.
            // For example, "Charge" with "pro_1" gives "charge_pro_1", truncated to 40 characters.
            // A null product id gives the suffix "_null".
            logEvent(getFirebaseEventValidValue(context.getString(R.string.event_track_charge) + "_" + purchaseProperty, true), bundle)
        }

        /*
         * AppsFlyer
         */
        val eventValues = HashMap<String, Any?>().apply {
            // AppsFlyer gets price and revenue from the same price property string, a fixed
            // quantity of 1 and the order id as the receipt. The currency code is also set
            // globally just before the event is logged.
            put("af_currency", localCurrency)
            put("af_price", purchaseProperties[context.getString(R.string.property_price)])
            put("af_revenue", purchaseProperties[context.getString(R.string.property_price)])
            put("af_content_id", purchaseProperties[context.getString(R.string.property_product_id)])
            put("af_quantity", 1)
            put("af_content_type", context.getString(R.string.event_track_charge))
            put("af_receipt_id", purchaseProperties[context.getString(R.string.property_order_id)])
        }
        AppsFlyerLib.getInstance().setCurrencyCode(localCurrency)
        AppsFlyerLib.getInstance().logEvent(context, "af_purchase", eventValues)

        /*
         * Crashlytics Logging
         */
        if (isCrashlyticsInitialized)
            FirebaseCrashlytics.getInstance().log(context.getString(R.string.event_track_charge))

        /*
         * Apptimize Logging
         */
        Apptimize.track(context.getString(R.string.event_apptimize_purchased), priceCents.toDouble())
        // A second Apptimize event appends a space and the purchase-order name to the purchased
        // event name, so a missing name yields a trailing "null".
        Apptimize.track("${context.getString(R.string.event_apptimize_purchased)} ${purchaseProperties[context.getString(R.string.property_purchase_order_name)]}", priceCents.toDouble())
    }

    /**
     * Turns an Airship notification into an analytics event carrying the notification id and
     * message title. Because it goes through trackEvent, it needs initialize to have run.
     */
    private fun trackPushNotification(context: Context, notificationInfo: NotificationInfo, event: String) {
        Debug.v(notificationInfo)

        // The numeric notification id is sent as text.
        val id = notificationInfo.notificationId.toString()
        val title = notificationInfo.message.title
        Debug.v("message(id: %s, title: %s)", id, title)

        val eventProperties: MutableMap<String, String> = mutableMapOf(
                context.getString(R.string.property_message_id) to id,
                context.getString(R.string.property_message_title) to title
        )

        trackEvent(event, eventProperties)
    }

    /**
     * With a live result, the values are written to the cache preferences and to adInfo. A null id
     * becomes "" in adInfo. With null, adInfo is restored from the cache only if both keys exist;
     * otherwise adInfo is left as it was.
     */
    private fun updateAdInfo(context: Context, info: AdvertisingIdClient.Info?) {
        Debug.v("info: %s", info)

        // Uses the application context's default preferences, the same store in both branches.
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        if (info != null) {
            sharedPrefs
                    .edit()
                    .putString(PREFS_ADINFO_ID, info.id)
                    .putBoolean(PREFS_ADINFO_LAT, info.isLimitAdTrackingEnabled)
                    .apply()
            adInfo = AdInfo(
                    info.id ?: "",
                    info.isLimitAdTrackingEnabled
            )
        } else if (sharedPrefs.contains(PREFS_ADINFO_ID) && sharedPrefs.contains(PREFS_ADINFO_LAT)) {
            // The defaults "" and false are never used here, since both keys were just checked.
            adInfo = AdInfo(
                    sharedPrefs.getString(PREFS_ADINFO_ID, "") ?: "",
                    sharedPrefs.getBoolean(PREFS_ADINFO_LAT, false)
            )
        }
    }

    /**
     * Records the current time as ISO-8601 text for the last-progress-reset property in Localytics
     * and as an Airship identifier.
     */
    @JvmStatic
    fun updateLastResetAt(context: Context) {
        Debug.v()

        val timestamp = Utils.formatCalendarAsISO8601(Calendar.getInstance(), true, false)
        if (isLocalyticsInitialized) {
            Localytics.setProfileAttribute(
                    context.getString(R.string.property_last_progress_reset),
                    timestamp
            )
        }
        // The non-null assertion throws if the formatter returns null. setAirshipAttribute itself
        // does nothing without Airship.
        setAirshipAttribute(context.getString(R.string.property_last_progress_reset), timestamp!!)
    }

    /**
     * Cancels the ad-ID lookup if it is still running. adInfo then keeps whatever the cache
     * restore gave it.
     */
    fun cancelActiveJobs() {
        adIdInfoJob?.let { job ->
            if (job.isActive) {
                job.cancel()
            }
        }
    }

    /**
     * Builds a short code from the first two characters of the order name and its id. "Premium"
     * with id 12 gives "Pr (12)". A null name gives "null (12)", and a null order gives "".
     */
    @VisibleForTesting
    fun getPurchaseOrderAnalyticsCode(purchaseOrderAsset: PurchaseOrderAsset?): String {
        return purchaseOrderAsset?.let {
            "${it.name?.take(2)} (${it.id})"
        } ?: ""
    }

    /**
     * Must run once, before any method that calls requireInitialized.
     */
    fun initialize(application: Application) {
        Debug.v("Registering an observer for purchase receipts")
        // Watches only the exact purchase-receipts URI (notifyForDescendants is false). Callbacks
        // arrive on the main looper.
        application.applicationContext.contentResolver.registerContentObserver(DatabaseContract.PurchaseReceipts.CONTENT_URI, false,
                object : ContentObserver(Handler(Looper.getMainLooper())) {
                    // Each receipt change refreshes trial status first, then owned-package info;
                    // both read the active user again on each call.
                    override fun onChange(selfChange: Boolean, uri: Uri?) {
                        Debug.v("Update trial and owned products properties")
                        updateTrialStatus(application.applicationContext)
                        updatePurchasedPackageInfo(application.applicationContext)
                    }
                }
        )

        // SDK setup has to finish before the ready flag below is set.
        setupThirdPartySDKs(application)

        // Set last, so guarded calls made while setup is still running throw.
        isInitialized = true
    }

    /**
     * Does nothing when no user loads. Otherwise it pushes the owned-package string and the
     * subscription order code to Localytics, Airship and Apptimize.
     */
    @VisibleForTesting
    fun updatePurchasedPackageInfo(context: Context) {
        Debug.v()

        val user = AssetHelper.loadUser(context, UserHelper.getActiveUser(context))
        user?.let {
            val ownedProducts = UserHelper.getOwnedPackagesString(context, it)
            Debug.v("ownedProducts: %s", ownedProducts)

            val subsKeyResourceId: Int = R.string.property_subscription_purchase_order

            // Uses the highest owned "Subscription" order, or else the free order. If both are
            // null, the code is "" and Apptimize is skipped.
            val subsPurchaseOrderApplicable = AssetHelper.loadPurchaseOrderHighestOwned(
                    context.contentResolver,
                    it,
                    "Subscription"
            ) ?: AssetHelper.loadPurchaseOrderFree(context.contentResolver)

            // This code is also what the SUBSCRIPTION_PURCHASE_ORDER dimension below receives.
            val subsPOValueString = getPurchaseOrderAnalyticsCode(subsPurchaseOrderApplicable)

            Debug.v("subsKeyResourceId: %s, subsPOValueString: %s", subsKeyResourceId, subsPOValueString)

            if (isLocalyticsInitialized) {
                Localytics.setProfileAttribute(
                        context.getString(R.string.property_upgraded_packages),
                        ownedProducts
                )

                // An empty code skips the profile attribute, but the custom dimension below is
                // still set, to "".
                if (subsPOValueString.isNotEmpty()) {
                    Localytics.setProfileAttribute(
                            context.getString(subsKeyResourceId),
                            subsPOValueString
                    )
                }

                /**
                 * Set custom dimension with truncated name and id
                 */
                Localytics.setCustomDimension(
                        LocalyticsCustomDimensions.SUBSCRIPTION_PURCHASE_ORDER,
                        subsPOValueString
                )
            }
            // The same values go to Airship as associated identifiers, with the same rule of
            // skipping an empty code, and are sent in one apply.
            if (isAirshipInitialized) {
                val editor = UAirship.shared().analytics.editAssociatedIdentifiers()

                editor.addIdentifier(
                        context.getString(R.string.property_upgraded_packages),
                        ownedProducts
                )

                if (subsPOValueString.isNotEmpty()) {
                    editor.addIdentifier(
                            context.getString(subsKeyResourceId),
                            subsPOValueString
                    )
                }

                editor.apply()
            }

            // Apptimize gets the full order name, not the shortened code.
            subsPurchaseOrderApplicable?.let { purchaseOrder ->
                Apptimize.setUserAttribute(context.getString(subsKeyResourceId), purchaseOrder.name)
            }
        }
    }

    /**
     * Sends whether any owned order's receipt is in trial mode to Localytics (as an attribute and
     * the TRIAL dimension), Airship and Apptimize.
     */
    @VisibleForTesting
    fun updateTrialStatus(context: Context) {
        Debug.v()

        val user = AssetHelper.loadUser(context, UserHelper.getActiveUser(context))
        // Null when no user loads, so every target then receives the text "null" rather than
        // "false".
        val isUserOnTrial = user?.let {
            val purchaseOrders = AssetHelper.loadPurchaseOrdersOwned(
                    context.contentResolver,
                    it,
                    null,
                    false,
                    true,
                    false,
                    false,
                    false
            )
            // any returns false for an empty list, so a user with no orders is reported as
            // "false".
            purchaseOrders.any { purchaseOrder -> purchaseOrder.purchaseReceipt.isTrialMode }
        }
        if (isLocalyticsInitialized) {
            Localytics.setProfileAttribute(
                    context.getString(R.string.property_trial),
                    isUserOnTrial.toString()
            )
            Localytics.setCustomDimension(
                    LocalyticsCustomDimensions.TRIAL,
                    isUserOnTrial.toString()
            )
        }
        // These last two calls are not gated on the Localytics branch; the Airship call is a no-op
        // without Airship.
        setAirshipAttribute(context.getString(R.string.property_trial), isUserOnTrial.toString())
        Apptimize.setUserAttribute(context.getString(R.string.property_trial), isUserOnTrial.toString())
    }

    private fun setupThirdPartySDKs(application: Application) {
        /*
         * AdInfo
         */
        updateAdInfo(application.applicationContext, null)
        // Restores the cached ad info synchronously first, then starts the live lookup, which
        // updates adInfo later on Main.
        adIdInfoJob = getAdIdInfo(
                CoroutineScope(Dispatchers.Default),
                application.applicationContext
        )

        /*
         * Facebook
         */
        if (FacebookSdk.isInitialized()) {
            // Facebook is used only if its SDK was initialized elsewhere beforehand; the logger is
            // built from that SDK's application id.
            Debug.v("Facebook App Id: %s", FacebookSdk.getApplicationId())
            facebookLogger = AppEventsLogger.newLogger(application.applicationContext, FacebookSdk.getApplicationId())
            AppEventsLogger.activateApp(application)
            FacebookSdk.setIsDebugEnabled(false)
        }

        /*
         * Firebase
         */
        Debug.v("firebaseApp: %s", FirebaseApp.initializeApp(application.applicationContext))
        // Firebase is initialized unconditionally, and its analytics instance is kept for later
        // events.
        firebaseAnalytics = FirebaseAnalytics.getInstance(application.applicationContext)

        /*
         * Localytics
         */
        val localyticsKey = AssetHelper.loadProductVar(
                application.applicationContext,
                application.applicationContext.getString(R.string.localytics_key),
                null
        )
        Debug.v("Localytics key: %s", localyticsKey)
        // Localytics is set up only when the product supplies a non-empty key; otherwise every
        // Localytics path here stays off.
        if (!localyticsKey.isNullOrEmpty()) {
            Localytics.setOption("ll_app_key", localyticsKey)

            // autoIntegrate hooks Localytics into the application lifecycle, so sessions open
            // without explicit calls.
            Localytics.autoIntegrate(application)
            Localytics.setAnalyticsListener(object : AnalyticsListenerAdapter() {
                // On each session open it refreshes WIFI and APP_NAME. It increments SESSION_COUNT
                // only for a new session, not a resume, and it seeds default dimensions only on
                // the very first session.
                override fun localyticsSessionWillOpen(isFirst: Boolean, isUpgrade: Boolean, isResume: Boolean) {
                    Localytics.setCustomDimension(
                            LocalyticsCustomDimensions.WIFI,
                            Utils.isWifiConnected(application.applicationContext).toString()
                    )

                    // Custom dimension App Name
                    Localytics.setCustomDimension(
                            LocalyticsCustomDimensions.APP_NAME,
                            App.getInstance(application.applicationContext).productName
                    )

                    // incrementCustomDimension throws if isInitialized is still false when this
                    // callback fires.
                    if (!isResume) {
                        incrementCustomDimension(application.applicationContext, LocalyticsCustomDimensions.SESSION_COUNT)
                    }

                    // The first session seeds tier, subscription and trial with the n/a value, and
                    // BETA and WEB_APP with "false".
                    if (isFirst) {
                        Localytics.setCustomDimension(
                                LocalyticsCustomDimensions.HIGHEST_OWNED_PRODUCT_TIER,
                                application.applicationContext.getString(R.string.value_na)
                        )
                        Localytics.setCustomDimension(
                                LocalyticsCustomDimensions.SUBSCRIPTION_PURCHASE_ORDER,
                                application.applicationContext.getString(R.string.value_na)
                        )
                        Localytics.setCustomDimension(
                                LocalyticsCustomDimensions.TRIAL,
                                application.applicationContext.getString(R.string.value_na)
                        )
                        Localytics.setCustomDimension(
                                LocalyticsCustomDimensions.BETA,
                                "false"
                        )
                        Localytics.setCustomDimension(
                                LocalyticsCustomDimensions.WEB_APP,
                                "false"
                        )
                    }
                }
            })

            // Set after the listener is registered; only from here on do the guarded Localytics
            // calls run.
            isLocalyticsInitialized = true
        }

        /*
         * Crashlytics
         */
        try {
            // Records build flavor, build type, locale, layout direction and ad ID as Crashlytics
            // keys. Any exception leaves Crashlytics off.
            FirebaseCrashlytics.getInstance().apply {
                setCustomKey(
                        application.applicationContext.getString(R.string.property_build_flavor),
                        "production"
                )
                setCustomKey(
                        application.applicationContext.getString(R.string.property_build_type),
                        "release"
                )
                setCustomKey(application.applicationContext.getString(R.string.property_locale), Locale.getDefault().toString())
                // Any direction other than LTR is reported as "RTL".
                setCustomKey(
                        application.applicationContext.getString(R.string.property_layout_direction),
                        if (application.applicationContext.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_LTR) {
                            "LTR"
                        } else {
                            "RTL"
                        }
                )
                // Reads adInfo as the cache restore left it, since the background lookup may still
                // be running; with no cache, "" is sent.
                setCustomKey(
                        application.applicationContext.getString(R.string.property_advertising_id),
                        adInfo?.id ?: ""
                )
            }
            // Reached only if every setCustomKey above succeeded.
            isCrashlyticsInitialized = true
        } catch (e: Exception) {
            Debug.w("Crashlytics setup failed")
        }

        /*
         * AppsFlyer
         */
        val affiliateId = "YOUR_APPSFLYER_DEV_KEY"
        // AppsFlyer starts with the key held in affiliateId, and its debug logging is off.
        AppsFlyerLib.getInstance().setDebugLog(false)
        AppsFlyerLib.getInstance().start(application, affiliateId)

        /*
         * Apptimize
         */
        val apptimizeKey = AssetHelper.loadProductVar(
                application.applicationContext,
                application.applicationContext.getString(R.string.apptimize_key),
                null
        )
        // Apptimize is set up only with a non-empty product key. Its calls elsewhere here are not
        // gated on this.
        if ( ! apptimizeKey.isNullOrEmpty()) {
            Debug.v("Apptimize key: %s", apptimizeKey)
            Apptimize.setup(application.applicationContext, apptimizeKey)
        }
    }
}
