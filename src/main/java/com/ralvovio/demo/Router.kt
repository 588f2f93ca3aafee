/*
 * Opens the main screen and the onboarding screen through one shared instance.
 */
package com.ralvovio.demo

import android.app.Activity
import android.content.Intent
import com.ralvovio.demo.ui.MainNewActivity

class Router private constructor() {
    fun toMain(activity: Activity, clearTask: Boolean) {
        val intent = Intent(activity, MainNewActivity::class.java)
        // With clearTask, the main screen starts a new task and the old back stack is dropped, so
        // Back then leaves the app.
        if (clearTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(intent)
    }

    // Started from the application context, so the caller may finish right after.
    fun toOnboarding(intent: Intent?) {
        // NEW_TASK is required when starting an activity from a context that is not an activity; a
        // null intent does nothing.
        intent?.let { AppHolder.getInstance().getContext().startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    companion object {
        val instance = Router()
    }
}
