/*
 * Registers one YouTubeModule per ReactApplicationContext with React Native and contributes no
 * view managers, since the extractor has no native UI.
 */
package com.rallabex.youtube

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Pacchetto React Native che espone YouTubeModule. */
class YouTubePackage : ReactPackage {
    override fun createNativeModules(rc: ReactApplicationContext): List<NativeModule> =
        listOf(YouTubeModule(rc))

    override fun createViewManagers(rc: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
