package com.telrivio

import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * The host's part that Robolectric leaves out: Android creates the content providers that the
 * manifest declares (FirebaseInitProvider among them) before it calls the application's onCreate.
 * robolectric.properties names this shadow.
 */
@Implements(TelriVioApp::class)
class ShadowTelriVioApp : ShadowApplication() {
    @RealObject
    private lateinit var app: TelriVioApp

    @Implementation
    protected fun onCreate() {
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers
            .sortedByDescending { it.initOrder }
            .forEach { info ->
                val provider = Class.forName(info.name).getDeclaredConstructor().newInstance() as ContentProvider
                provider.attachInfo(app, info)
                ShadowContentResolver.registerProviderInternal(info.authority, provider)
            }
        reflector(TelriVioAppReflector::class.java, app).onCreate()
    }

    @ForType(TelriVioApp::class)
    private interface TelriVioAppReflector {
        @Direct
        fun onCreate()
    }
}
