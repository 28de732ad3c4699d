package com.valtano

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/**
 * The host's part of a start: resolves the launcher from the manifest, starts it in the real
 * application, and opens the activity that it starts once it has finished.
 */
object AppHost {
    fun startLauncher(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        intent.setClassName(info.packageName, info.name)
        return show(intent)
    }

    fun followSplash(splash: Activity): Activity {
        val deadline = System.currentTimeMillis() + 30_000
        while (!splash.isFinishing && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return show(shadowOf(splash.application).nextStartedActivity)
    }

    fun startApp(): Activity = followSplash(startLauncher())

    /** A GET request for url as a WebView hands it to its client, of either WebView's request type. */
    inline fun <reified T> request(url: String): T = Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
        when (method.returnType) {
            Uri::class.java -> Uri.parse(url)
            Boolean::class.javaPrimitiveType -> false
            else -> if (method.name == "getMethod") "GET" else emptyMap<String, String>()
        }
    } as T

    @Suppress("UNCHECKED_CAST")
    private fun show(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get().also { println("showing: ${it.javaClass.name}") }
    }
}
