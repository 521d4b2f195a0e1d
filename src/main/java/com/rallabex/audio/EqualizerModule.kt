/*
 * Bridges JavaScript calls to the RallabexEqualizer singleton: apply stores a five-band preset and
 * then resyncs, while sync only resyncs. Each resync runs on the UI thread, reads the current
 * audio session id out of the track player native module by reflection, detaches the previously
 * tracked session when the id has changed, and attaches to the current one. The promise resolves
 * with whether an effect is attached. A route listener registered in initialize and removed in
 * invalidate triggers the same resync with no promise after every output change.
 */
package com.rallabex.audio

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.UiThreadUtil

/**
 * Procedure native esposte a JavaScript come NativeModules.RallabexEqualizer.
 * Traccia il player della libreria: logica in RallabexEqualizer, qui solo il ponte
 * JavaScript.
 */
class EqualizerModule(private val rc: ReactApplicationContext) :
    ReactContextBaseJavaModule(rc) {

  /**
   * Session last passed to attach; 0 means none yet, so the first real session never causes a
   * detach.
   */
  private var lastSession = 0

  // Si aggancia da solo ai cambi di uscita audio, senza toccare il codice JS.
  private val onRoute: () -> Unit = { syncOnMain(null) }

  override fun getName() = "RallabexEqualizer"

  override fun initialize() {
    super.initialize()
    RallabexEqualizer.addRouteListener(onRoute)
  }

  override fun invalidate() {
    RallabexEqualizer.removeRouteListener(onRoute)
    super.invalidate()
  }

  @ReactMethod
  fun apply(enabled: Boolean, gains: ReadableArray, promise: Promise) {
    // Pads or truncates the JS array to exactly five floats: [3, -2] becomes [3, -2, 0, 0, 0], and
    // entries past the fifth are ignored.
    val g = FloatArray(5) { i -> if (i < gains.size()) gains.getDouble(i).toFloat() else 0f }
    RallabexEqualizer.update(rc, enabled, g)
    // update already reapplied the preset to attached effects; the sync also attaches to the
    // session if none is attached yet.
    syncOnMain(promise)
  }

  @ReactMethod
  fun sync(promise: Promise) = syncOnMain(promise)

  private fun syncOnMain(promise: Promise?) {
    UiThreadUtil.runOnUiThread {
      try {
        val session = findTrackPlayerSession()
        // null means some step of the reflective lookup missed; ids of 0 or less are not sessions,
        // so lastSession is left unchanged.
        if (session == null || session <= 0) {
          promise?.resolve(false)
          return@runOnUiThread
        }
        if (session != lastSession) {
          // The old session's effect is released before the new id is tracked, so effects do not
          // pile up on stale sessions.
          if (lastSession > 0) RallabexEqualizer.detach(lastSession)
          lastSession = session
          Log.i("RallabexEqualizer", "agganciato alla sessione audio $session")
        }
        // This also runs when the session is unchanged: attach reuses the existing effect and
        // reapplies the current preset.
        val attached = RallabexEqualizer.attach(rc, session)
        promise?.resolve(attached)
      } catch (t: Throwable) {
        Log.w("RallabexEqualizer", "sync fallito", t)
        promise?.resolve(false)
      }
    }
  }

  /**
   * Si aggrappa al MusicService → AudioPlayer → oggetto che espone
   * getAudioSessionId e legge dinamicamente il suo audioSessionId. Niente import di
   * react-native-track-player: un cambio di versione della libreria diventa un
   * miss a runtime, non un errore di compilazione.
   */
  private fun findTrackPlayerSession(): Int? {
    // Module, then a field whose class name ends in MusicService, then one whose class name
    // contains AudioPlayer, then the first field with an int getAudioSessionId; any miss returns
    // null.
    val nm = rc.getNativeModule("TrackPlayerModule") ?: return null
    val service = fieldMatching(nm) { it.javaClass.name.endsWith("MusicService") } ?: return null
    val audioPlayer = fieldMatching(service) { it.javaClass.name.contains("AudioPlayer") } ?: return null
    val localPlayer = fieldMatching(audioPlayer) { hasSessionGetter(it) } ?: return null
    // The player's class may be package-private (ExoPlayerImpl), so its public getter is made
    // accessible before the call.
    val getter = localPlayer.javaClass.getMethod("getAudioSessionId").apply { isAccessible = true }
    return getter.invoke(localPlayer) as? Int
  }

  private fun hasSessionGetter(o: Any): Boolean = try {
    // Requires a primitive int return; getMethod throws when the method is absent, which yields
    // false.
    o.javaClass.getMethod("getAudioSessionId").returnType == Int::class.javaPrimitiveType
  } catch (e: Throwable) {
    false
  }

  /** Scansiona i campi (ereditati inclusi) di [obj], restituisce il primo valore che soddisfa [pred]. */
  private fun fieldMatching(obj: Any, pred: (Any) -> Boolean): Any? {
    var c: Class<*>? = obj.javaClass
    while (c != null && c != Any::class.java) {
      for (f in c.declaredFields) {
        // Primitive fields, null values and fields that refuse access are skipped before the
        // predicate runs.
        if (f.type.isPrimitive) continue
        val v = try {
          f.isAccessible = true
          f.get(obj)
        } catch (_: Throwable) {
          null
        } ?: continue
        if (pred(v)) return v
      }
      // Subclass fields are checked before inherited ones; the walk stops before Object.
      c = c.superclass
    }
    return null
  }
}
