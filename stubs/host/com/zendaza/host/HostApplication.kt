/*
 * Stands in for the app's process as a phone starts it, for every Robolectric run
 * (robolectric.properties names it). A phone gives each launch a new process; Robolectric keeps one
 * class loader for a whole run, so the singletons that hold on to the previous test's Application
 * (AndroidX's shared ViewModel factory, the app's download queue) are dropped here, as a new
 * process would start without them. Like a phone, it gives the app a native library folder.
 */
package com.zendaza.host

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import com.zendaza.nativeapp.ProQueueController
import java.io.File

class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        if (applicationInfo.nativeLibraryDir == null) applicationInfo.nativeLibraryDir = File(filesDir.parentFile, "native-libs").path
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        ProQueueController::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}
