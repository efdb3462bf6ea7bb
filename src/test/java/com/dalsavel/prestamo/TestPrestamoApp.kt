package com.dalsavel.prestamo

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

/**
 * The host's part in tests: Robolectric starts this subclass of [PrestamoApp] (its "Test" + name
 * convention). On a device the merged manifest's WorkManager initializer runs before the app's
 * onCreate; here the test WorkManager stands in for it.
 */
class TestPrestamoApp : PrestamoApp() {
    override fun onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        super.onCreate()
    }
}
