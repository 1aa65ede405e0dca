/*
 * Ties sessions to the lifecycle of the whole app process: once a tracker is set, process-level
 * onStart and onStop start and end a session.
 */
package com.fentetec.mobile.sdk.internal

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.fentetec.mobile.sdk.internal.session.SessionTracker

/**
 * A [DefaultLifecycleObserver] for starting and stopping sessions
 */

internal object SessionObserver : DefaultLifecycleObserver {

    internal lateinit var sessionTracker: SessionTracker

    fun setSessionTracker(sessionTracker: SessionTracker) {
        // Assigned before registering, because addObserver can deliver onStart at once, and that
        // callback reads this lateinit field.
        this.sessionTracker = sessionTracker
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        sessionTracker.startSession()
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        sessionTracker.endSession()
    }

}
