/*
 * Tracks activity lifecycle for the whole process and runs app-wide startup work. onCreate sets up
 * helpers and schedules update work. It then registers this object as a process lifecycle observer
 * and as an activity lifecycle callback, so the counters below only see activities from that point
 * on. Started and stopped callbacks count visible activities; when that count drops to zero
 * outside a configuration change, user sync is scheduled and analytics jobs are cancelled. Resumed
 * and paused callbacks keep a most-recent-first list that backs resumedActivity, while a separate
 * remote-config check can later broadcast a request for the upgrade screen.
 */
package com.qualadex.android

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.StrictMode
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.multidex.MultiDexApplication
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.qualadex.android.analytics.Analytics
import com.qualadex.android.sync.SyncUserService
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

class App : MultiDexApplication(), LifecycleEventObserver, Application.ActivityLifecycleCallbacks {

    /**
     * The most recently resumed activity sits at index 0, and an activity is removed when paused,
     * so the list holds only activities between resume and pause.
     */
    private val resumedActivities: ArrayList<Activity> = ArrayList()

    /**
     * Counts activities that have started and not yet stopped; zero means no activity of this
     * process is visible.
     */
    private var activityCount = 0

    /**
     * Returns the newest resumed activity, or null once every resumed activity has paused.
     */
    val resumedActivity: Activity?
        get() = if (resumedActivities.size > 0) {
            resumedActivities[0]
        } else {
            null
        }

    val isAppRunning: Boolean
        get() = activityCount != 0

    /**
     * Violations such as disk access and leaked SQLite or closable objects are only logged, so the
     * app keeps running.
     */
    private fun setStrictMode() {
        StrictMode.setThreadPolicy(
            StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectAll()
                .penaltyLog()
                .build()
        )
        StrictMode.setVmPolicy(
            StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects()
                .detectLeakedClosableObjects()
                .penaltyLog()
                .build()
        )
    }

    // Requests the upgrade screen for free users after a remotely configured delay in minutes.
    fun checkTimedUpgradePopupTest() {
        Debug.v()

        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(60L * 60) // 1 hour
            .build()
        // The settings are applied asynchronously and not awaited. With a one hour minimum fetch
        // interval, repeat calls within that hour use cached values. A failed fetch, or a value of
        // zero or less, schedules nothing.
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                Debug.v("FRC updated: %b", task.getResult())
                val value = remoteConfig.getValue("timedUpgradePopup")
                val time = value.asLong()
                Debug.v("FRC value: %s", time)
                if (time > 0) {
                    // The value is in minutes, so 5 becomes 300000 ms. The task runs on the
                    // Timer's own background thread, which means the status check and the
                    // broadcast happen off the main thread.
                    Timer().schedule(object : TimerTask() {
                        override fun run() {
                            Debug.v("FRC times up!")

                            // Debug print user upgrade status info
                            val upgradeStatus: UserHelper.UpgradeStatus = UserHelper.getUpgradeStatus(
                                this@App
                            )
                            Debug.v("upgradeStatus: %s", upgradeStatus.status)

                            /*
                             * Only users who can upgrade get the upgrade screen; users with no
                             * upgrade available and non-upgradeable apps are skipped.
                             */if (UserHelper.UpgradeStatus.Status.NO_UPGRADE_AVAILABLE != upgradeStatus.status &&
                                UserHelper.UpgradeStatus.Status.NOT_UPGRADEABLE_APP != upgradeStatus.status
                            ) {
                                Debug.v("User is free, request upgrade screen")
                                val intent = Intent(BROADCAST_UPGRADE_SCREEN)
                                // Only receivers registered with LocalBroadcastManager for
                                // BROADCAST_UPGRADE_SCREEN in this process receive it.
                                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                            }
                        }
                    }, TimeUnit.MINUTES.toMillis(time))
                }
            }
        }
    }

    // region ActivityLifecycleCallbacks Events

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Debug.v()
    }

    override fun onActivityDestroyed(activity: Activity) {
        Debug.v()
    }

    override fun onActivityPaused(activity: Activity) {
        Debug.v()
        resumedActivities.remove(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        Debug.v()
        resumedActivities.add(0, activity)
    }

    override fun onActivityStarted(activity: Activity) {
        Debug.v()
        activityCount++
    }

    override fun onActivityStopped(activity: Activity) {
        Debug.v()
        // During a rotation the old activity stops before the new one starts, so the count briefly
        // reaches zero; isChangingConfigurations stops that case from starting sync.
        activityCount--

        // When all activities are stopped outside a configuration change, start user sync.
        if (0 == activityCount && !activity.isChangingConfigurations) {
            Debug.v("Starting user sync.")
            SyncUserService.schedule(applicationContext)

            // Cancel pending analytics events.
            Analytics.cancelActiveJobs()
        }
    }

    // endregion

    override fun onCreate() {
        super.onCreate()
        Debug.v()

        // Setup notification channels.
        NotificationHelper.setupNotificationChannels(this)

        // Make the Analytics helper standby by initializing it with the app's context.
        Analytics.initialize(this)

        PurchaseOrderHelper.getInstance(this)
        AppUpdateService.schedule(this)

        // ProcessLifecycleOwner reports ON_START and ON_STOP for the process as a whole, delaying
        // ON_STOP so a rotation does not count as going to the background.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        registerActivityLifecycleCallbacks(this)
    }

    // region LifecycleEventObserver Events

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // These events are only logged; the activity counter above drives sync.
        when (event) {
            Lifecycle.Event.ON_START -> Debug.v("App is in Foreground")
            Lifecycle.Event.ON_STOP -> Debug.v("App is in Background")
            else -> {
            }
        }
    }

    // endregion

    companion object {
        const val BROADCAST_UPGRADE_SCREEN = "broadcast_upgrade_screen"
    }

}
