/*
 * Registers one EqualizerModule per ReactApplicationContext with React Native and contributes no
 * view managers, since the equalizer has no native UI.
 */
package com.rallabex.audio

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Pacchetto React Native che espone EqualizerModule. */
class EqualizerPackage : ReactPackage {
  override fun createNativeModules(rc: ReactApplicationContext): List<NativeModule> =
      listOf(EqualizerModule(rc))

  override fun createViewManagers(rc: ReactApplicationContext): List<ViewManager<*, *>> =
      emptyList()
}
