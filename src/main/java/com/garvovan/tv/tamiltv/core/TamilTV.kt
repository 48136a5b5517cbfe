/*
 * Runs once per process at startup, before any activity, to configure shared libraries: Ion
 * networking, the Prefs store and Flurry analytics.
 */
package com.garvovan.tv.tamiltv.core

import android.app.Application
import android.content.Context
import com.flurry.android.FlurryAgent
import com.flurry.android.FlurryPerformance
import com.koushikdutta.ion.Ion
import com.pixplicity.easyprefs.library.Prefs

class TamilTV : Application() {
    override fun onCreate() {
        super.onCreate()
        // Disables Conscrypt middleware on the default Ion instance.
        Ion.getDefault(this).conscryptMiddleware.enable(false)

        // Later static Prefs calls rely on this one-time setup.
        Prefs.Builder()
                .setContext(this)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(packageName)
                .setUseDefaultSharedPreference(true)
                .build()

        // Also records uncaught crashes and background sessions.
        FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .withIncludeBackgroundSessionsInMetrics(true)
                .withPerformanceMetrics(FlurryPerformance.ALL)
                .build(this, "YOUR_FLURRY_API_KEY")
    }
}
