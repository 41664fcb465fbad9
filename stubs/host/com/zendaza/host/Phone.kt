/*
 * Stands in for the phone's own parts around the app, under Robolectric: registers the documents
 * provider behind the system file picker (PickerProvider) and the MediaStore Downloads collection
 * (DownloadsProvider), puts the WMA decoder launcher into the app's native library folder (it hands
 * FFmpeg's arguments on to Debian's ffmpeg), and acts as the system for what the app hands it: it
 * answers the file picker and permission requests the app opens, collects the intents the app
 * starts, and runs the services the app starts the way Android would (create, then a start command
 * per start, destroyed once the service stops itself or is stopped).
 */
package com.zendaza.host

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowContentResolver

object Phone {
    private const val REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
    const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
    private const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

    lateinit var picker: PickerProvider
        private set
    lateinit var downloads: DownloadsProvider
        private set

    /** A file picker the app opened and no one has answered yet. */
    private class PickRequest(val activity: ComponentActivity, val requestCode: Int, val intent: Intent)

    private var pending: PickRequest? = null
    private val services = LinkedHashMap<Class<*>, ServiceController<out Service>>()
    private var startId = 0

    fun install(app: Application, pickerFolder: File, downloadsFolder: File) {
        picker = PickerProvider(pickerFolder.absoluteFile)
        downloads = DownloadsProvider(downloadsFolder.absoluteFile)
        register(app, PickerProvider.AUTHORITY, picker)
        register(app, MediaStore.AUTHORITY, downloads)
        pending = null
        services.clear()
        val libraries = File(app.applicationInfo.nativeLibraryDir).apply { mkdirs() }
        File(libraries, "libklipsnap_wma.so").apply {
            writeText("#!/bin/sh\n# The phone's bundled FFmpeg WMA decoder: Debian's ffmpeg stands in.\nexec /usr/bin/ffmpeg \"$@\"\n")
            setExecutable(true)
        }
    }

    private fun register(app: Application, authority: String, provider: android.content.ContentProvider) {
        provider.attachInfo(app, ProviderInfo().apply {
            this.authority = authority
            name = provider.javaClass.name
            packageName = app.packageName
            exported = true
            grantUriPermissions = true
        })
        ShadowContentResolver.registerProviderInternal(authority, provider)
    }

    /** The content URIs the picker gives for these files of the picker folder. */
    fun pick(vararg names: String): List<Uri> = names.map(picker::uri)

    /**
     * Collects what the app handed to the system since the last call: the intents it started (a
     * file picker among them is kept for answerPicker) and each permission request, which is
     * granted as the user would. Returns the intents, for the driver to show.
     */
    fun systemRequests(activity: ComponentActivity): List<Intent> {
        val shadow = shadowOf(activity)
        val started = mutableListOf<Intent>()
        while (true) {
            val next = shadow.nextStartedActivityForResult ?: break
            started += next.intent
            val inner = if (next.intent.action == Intent.ACTION_CHOOSER) next.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) else next.intent
            if (next.requestCode >= 0 && inner?.action in setOf(Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_PICK)) {
                pending = PickRequest(activity, next.requestCode, next.intent)
            }
            // A permission request comes back as the system's result to it, which also ends the
            // request in the activity, so the next one reaches the phone too.
            if (next.intent.action == REQUEST_PERMISSIONS) {
                val asked = next.intent.getStringArrayExtra(PERMISSION_NAMES).orEmpty()
                shadowOf(activity.application).grantPermissions(*asked)
                val answer = Intent().putExtra(PERMISSION_NAMES, asked)
                    .putExtra(PERMISSION_RESULTS, IntArray(asked.size) { PackageManager.PERMISSION_GRANTED })
                shadow.receiveResult(next.intent, Activity.RESULT_OK, answer)
            }
        }
        return started
    }

    /** Whether a file picker is open and waiting for an answer. */
    val pickerOpen get() = pending != null

    /**
     * Answers the open file picker with these files of the picker folder (none: the user backs out
     * of the picker). Several files go back as ClipData, as the picker does for a multiple choice.
     */
    fun answerPicker(names: List<String>) {
        val request = pending ?: throw IllegalStateException("No file picker is open.")
        pending = null
        val uris = names.map(picker::uri)
        val data = if (uris.isEmpty()) null else Intent().apply {
            data = uris.first()
            if (uris.size > 1) {
                clipData = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        request.activity.activityResultRegistry.dispatchResult(
            request.requestCode,
            if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            data,
        )
    }

    /**
     * Runs the services the app started or stopped since the last call, as Android would: creates a
     * service on its first start, delivers each start command, and destroys it once it stopped
     * itself or was stopped. Returns the services' class names with what happened, for the driver.
     */
    @Suppress("UNCHECKED_CAST")
    fun runServices(app: Application): List<String> {
        val shadow = shadowOf(app)
        val events = mutableListOf<String>()
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val type = Class.forName(checkNotNull(intent.component).className) as Class<out Service>
            val controller = services.getOrPut(type) {
                events += "create ${type.simpleName}"
                Robolectric.buildService(type, intent).create()
            }
            events += "start ${type.simpleName}" + (intent.action?.let { " $it" } ?: "")
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            val type = Class.forName(checkNotNull(intent.component).className)
            services.remove(type)?.let { it.destroy(); events += "stop ${type.simpleName}" }
        }
        services.entries.removeAll { (type, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) { controller.destroy(); events += "stopped ${type.simpleName}" } }
        }
        return events
    }
}
