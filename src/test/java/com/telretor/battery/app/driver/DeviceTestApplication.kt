package com.telretor.battery.app.driver

import android.app.Application
import com.telretor.battery.app.driver.stubs.AndroidKeyStoreProvider
import com.telretor.battery.app.driver.stubs.StubTls

/**
 * The test host's application: it installs what a device's system provides before the app runs
 * (the keystore, and trust in the backends' certificates, here the stand-ins').
 */
class DeviceTestApplication : Application() {
    override fun onCreate() {
        AndroidKeyStoreProvider.install()
        StubTls.trustInJvm()
        super.onCreate()
    }
}
