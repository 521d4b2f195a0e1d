/*
 * Keeps one preset, an enabled flag plus five gains in dB, persisted in shared preferences, and
 * pushes it onto one audio effect per attached session id. On API 28+ it tries DynamicsProcessing
 * with a ten-band pre-EQ and a limiter, otherwise the platform Equalizer; both read band gains by
 * log-frequency interpolation of the five preset bands. lock guards the preset and the effects
 * map. The first attach loads the preset and registers an AudioDeviceCallback; a real output
 * change waits, recreates every effect, notifies route listeners, then applies the preset once
 * more.
 */
package com.rallabex.audio

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.audiofx.AudioEffect
import android.media.audiofx.DynamicsProcessing
import android.media.audiofx.Equalizer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.ln

/**
 * Equalizzatore per il flusso audio.
 *
 * Cinque bande di gain, interpolate sulle bande di DynamicsProcessing (API 28+)
 * o di Equalizer. Gli effetti vivono su session ID audio.
 */
object RallabexEqualizer {
  private const val TAG = "RallabexEqualizer"
  private const val PREFS = "rallabex_eq"
  /**
   * Priority requested for every effect; losing control to another client is handled by the
   * control-status listener set in create.
   */
  private const val PRIORITY = 1000

  // Dopo un cambio di uscita: attesa, riaggancio, poi una nuova applicazione
  // a REAPPLY_DELAY_MS dal cambio.
  private const val REATTACH_DELAY_MS = 1_500L
  /**
   * The reattach runs 1500 ms after the change, so reattachAll posts the reapply 5000 - 1500 =
   * 3500 ms later.
   */
  private const val REAPPLY_DELAY_MS = 5_000L

  /**
   * Ascending band centres; gains[i] belongs to BAND_HZ[i].
   */
  private val BAND_HZ = doubleArrayOf(60.0, 230.0, 910.0, 3_600.0, 14_000.0)

  /**
   * Flat outside the outer centres, linear in log frequency between neighbours. For 125 Hz: t =
   * ln(125/60) / ln(230/60) ≈ 0.734 / 1.344 ≈ 0.546, so gains 6 and 0 give 6 - 6 × 0.546 ≈ 2.7 dB.
   */
  private fun gainAt(hz: Double): Double {
    if (hz <= BAND_HZ.first()) return gains.first().toDouble()
    if (hz >= BAND_HZ.last()) return gains.last().toDouble()
    for (i in 0 until BAND_HZ.size - 1) {
      if (hz <= BAND_HZ[i + 1]) {
        val t = (ln(hz) - ln(BAND_HZ[i])) / (ln(BAND_HZ[i + 1]) - ln(BAND_HZ[i]))
        return gains[i] + (gains[i + 1] - gains[i]) * t
      }
    }
    return 0.0
  }

  /**
   * Guards enabled, gains, loaded and effects.
   */
  private val lock = Any()
  private var enabled = false
  /**
   * Stays all zeros until load or update replaces it.
   */
  private var gains = FloatArray(BAND_HZ.size)
  private var loaded = false

  /**
   * Runs at most once; stored gains are taken only when all five entries parse, while enabled is
   * read regardless.
   */
  private fun load(ctx: Context) {
    if (loaded) return
    val p = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    enabled = p.getBoolean("enabled", false)
    p.getString("gains", null)
        ?.split(',')
        ?.mapNotNull { it.toFloatOrNull() }
        ?.takeIf { it.size == BAND_HZ.size }
        ?.let { gains = it.toFloatArray() }
    loaded = true
  }

  /** Applica e salva subito il preset, così sopravvive a riavvio/aggancio posticipato. */
  fun update(ctx: Context, on: Boolean, newGains: FloatArray) = synchronized(lock) {
    // Marks the preset loaded so a later attach does not overwrite these fresh values with the
    // stored ones.
    loaded = true
    enabled = on
    // copyOf pads with zeros or truncates to five and keeps the caller's array separate.
    gains = newGains.copyOf(BAND_HZ.size)
    // Stored as comma-joined floats such as "3.0,0.0,-2.0,0.0,0.0", the format load splits and
    // parses back.
    ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putBoolean("enabled", enabled)
        .putString("gains", gains.joinToString(","))
        .apply()
    // Attached effects change immediately; sessions attached later get the preset in attach.
    effects.values.forEach { applyTo(it) }
  }

  /**
   * At most one effect per session id.
   */
  private val effects = HashMap<Int, AudioEffect>()

  // Bande del pre-EQ di DynamicsProcessing: frequenza a cui si legge il gain e
  // frequenza di taglio superiore (media geometrica con la banda successiva).
  private val DP_HZ = doubleArrayOf(31.0, 62.0, 125.0, 250.0, 500.0, 1_000.0, 2_000.0, 4_000.0, 8_000.0, 16_000.0)

  /**
   * For example 44 ≈ sqrt(31 × 62) ≈ 43.8.
   */
  private val DP_CUTOFF = floatArrayOf(44f, 88f, 177f, 354f, 707f, 1_414f, 2_828f, 5_657f, 11_314f, 20_000f)

  /** Collega l'effetto alla sessione audio indicata e avvia il controllo delle uscite. */
  fun attach(ctx: Context, sessionId: Int): Boolean = synchronized(lock) {
    // Invalid ids return before loading the preset or watching routes.
    if (sessionId <= 0) return false
    load(ctx)
    watchRoutes(ctx)
    // An existing effect is reused; if create fails, attach reports false.
    val fx = effects[sessionId] ?: create(sessionId) ?: return false
    applyTo(fx)
    return true
  }

  private fun create(sessionId: Int): AudioEffect? {
    return try {
      val fx = newEffect(sessionId)
      // se un altro controller toglie il controllo all'effetto, il listener
      // riapplica appena l'effetto torna controllabile.
      fx.setControlStatusListener { f, hasControl ->
        Log.i(TAG, "sessione $sessionId: controllo=$hasControl")
        // The identity check makes listeners of released or replaced effects do nothing.
        if (hasControl) synchronized(lock) { if (effects[sessionId] === f) applyTo(f) }
      }
      // The effect is stored only after construction and listener setup succeed; a failure leaves
      // the map unchanged.
      effects[sessionId] = fx
      fx
    } catch (t: Throwable) {
      Log.w(TAG, "Equalizer non disponibile per la sessione $sessionId", t)
      null
    }
  }

  private fun newEffect(sessionId: Int): AudioEffect {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      try {
        // Arguments: variant, two channels, pre-EQ in use with DP_HZ.size bands, multiband
        // compressor off with 0 bands, post-EQ off with 0 bands, limiter in use.
        val config = DynamicsProcessing.Config.Builder(
            DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
            2,
            true,
            DP_HZ.size,
            false,
            0,
            false,
            0,
            true,
        ).build()
        return DynamicsProcessing(PRIORITY, sessionId, config)
      } catch (t: Throwable) {
        Log.w(TAG, "DynamicsProcessing non disponibile, uso Equalizer", t)
      }
    }
    // Reached below API 28 or when DynamicsProcessing throws; a failure here is caught in create.
    return Equalizer(PRIORITY, sessionId)
  }

  /**
   * L'uscita audio è cambiata (cuffie, auto, Bluetooth): ricrea gli effetti su
   * tutte le sessioni agganciate, avvisa i listener e programma una nuova
   * applicazione.
   */
  fun reattachAll(reason: String) {
    synchronized(lock) {
      // Keys are copied because the loop removes and re-adds entries; a session whose recreate
      // fails drops out of the map.
      effects.keys.toList().forEach { id ->
        effects.remove(id)?.let { runCatching { it.release() } }
        create(id)?.let(::applyTo)
      }
      Log.i(TAG, "riagganciato ($reason): sessioni ${effects.keys}")
    }
    // chi ascolta può cercare la sessione attiva dopo il cambio di uscita.
    routeListeners.forEach { runCatching { it() } }
    // ultimo giro di applicazione dopo la stabilizzazione dell'uscita.
    main.removeCallbacks(reapplyTask)
    main.postDelayed(reapplyTask, REAPPLY_DELAY_MS - REATTACH_DELAY_MS)
  }

  private val main = Handler(Looper.getMainLooper())
  /**
   * A single Runnable instance lets removeCallbacks cancel a pending reattach.
   */
  private val reattachTask = Runnable { reattachAll("cambio uscita audio") }
  private val knownOutputs = HashSet<Int>()
  private var routeWatcher: AudioDeviceCallback? = null
  /**
   * Copy-on-write lets the module add or remove listeners while reattachAll iterates.
   */
  private val routeListeners = CopyOnWriteArrayList<() -> Unit>()

  /** Il listener viene chiamato dopo ogni riaggancio (reattachAll). */
  fun addRouteListener(l: () -> Unit) {
    routeListeners.add(l)
  }

  fun removeRouteListener(l: () -> Unit) {
    routeListeners.remove(l)
  }

  /** Esclude i dispositivi di ingresso e la telefonia. */
  private fun isOutputRoute(d: AudioDeviceInfo): Boolean =
      d.isSink && d.type != AudioDeviceInfo.TYPE_TELEPHONY

  private val reapplyTask =
      Runnable {
        // Reapplies the current preset to every effect under the lock.
        synchronized(lock) { effects.values.forEach { applyTo(it) } }
      }

  private fun watchRoutes(ctx: Context) {
    // The watcher is registered once, by the first successful attach.
    if (routeWatcher != null) return
    val am = ctx.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
    // Baseline degli id di uscita correnti, per notificare solo i cambi reali.
    am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).forEach { knownOutputs.add(it.id) }
    val cb =
        object : AudioDeviceCallback() {
          // Notifica solo se cambia l'insieme dei dispositivi di uscita
          override fun onAudioDevicesAdded(added: Array<AudioDeviceInfo>) =
              added.filter(::isOutputRoute).let { outs ->
                if (outs.count { knownOutputs.add(it.id) } > 0) schedule()
              }

          // remove returns true only for ids already known, so unknown removals are ignored.
          override fun onAudioDevicesRemoved(removed: Array<AudioDeviceInfo>) =
              removed.filter(::isOutputRoute).let { outs ->
                if (outs.count { knownOutputs.remove(it.id) } > 0) schedule()
              }

          // Debounce: every change restarts the 1.5 s wait, so a burst of device events yields one
          // reattach.
          private fun schedule() {
            main.removeCallbacks(reattachTask)
            main.postDelayed(reattachTask, REATTACH_DELAY_MS)
          }
        }
    // Callbacks and the posted tasks all run on the main looper.
    am.registerAudioDeviceCallback(cb, main)
    routeWatcher = cb
  }

  fun detach(sessionId: Int) = synchronized(lock) {
    // An unknown id does nothing; release failures are ignored.
    effects.remove(sessionId)?.let {
      try {
        it.release()
      } catch (_: Throwable) {
      }
    }
  }

  private fun applyTo(fx: AudioEffect) {
    try {
      // Disabling keeps the effect and its session so re-enabling needs no recreate.
      if (!enabled) {
        fx.setEnabled(false)
        return
      }
      when {
        // DynamicsProcessing is only handled from API 28; any other effect type is just enabled.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && fx is DynamicsProcessing ->
            applyDp(fx)

        fx is Equalizer -> applyEq(fx)
      }
      // Enabled only after its bands are set.
      fx.enabled = true
      // senza controllo le impostazioni possono non avere effetto: lo si
      // segnala nel log.
      if (!fx.hasControl()) {
        Log.w(TAG, "equalizzatore applicato ma senza controllo (altro effetto attivo)")
      }
    } catch (t: Throwable) {
      Log.w(TAG, "Impossibile applicare l'equalizzatore", t)
    }
  }

  /**
   * Band i is read at DP_HZ[i]: band 0 at 31 Hz is below 60 Hz, so it takes gains[0] unchanged.
   */
  private fun applyDp(dp: DynamicsProcessing) {
    DP_HZ.indices.forEach { i ->
      dp.setPreEqBandAllChannelsTo(
          i,
          DynamicsProcessing.EqBand(true, DP_CUTOFF[i], gainAt(DP_HZ[i]).toFloat()),
      )
    }
    // Limiter a -1 dB (rapporto 10:1) contro il clipping dovuto ai gain positivi.
    dp.setLimiterAllChannelsTo(
        DynamicsProcessing.Limiter(
            true,
            true,
            0,
            1.0f,
            60.0f,
            10.0f,
            -1.0f,
            0.0f,
        ),
    )
  }

  private fun applyEq(eq: Equalizer) {
    val range = eq.bandLevelRange
    // getCenterFreq è in milliHz, i livelli in millibel (gain in dB × 100).
    for (band in 0 until eq.numberOfBands.toInt()) {
      val centerMilliHz = eq.getCenterFreq(band.toShort())
      // For example a 1,000,000 mHz centre is 1000 Hz; a 2.5 dB gain there becomes 250 mB, then is
      // clamped to the device range.
      val target = (gainAt(centerMilliHz / 1_000.0) * 100).toInt()
      eq.setBandLevel(band.toShort(), target.coerceIn(range[0].toInt(), range[1].toInt()).toShort())
    }
  }
}
