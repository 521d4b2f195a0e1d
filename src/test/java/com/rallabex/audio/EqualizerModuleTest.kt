/*
 * RallabexEqualizer as React Native calls it, through EqualizerPackage's module, beside
 * the react-native-track-player stand-in whose real ExoPlayer gives the audio session, under
 * Robolectric's audio effects and AudioManager.
 */
package com.rallabex.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioPort
import android.media.audiofx.AudioEffect
import android.media.audiofx.DynamicsProcessing
import android.os.Looper
import com.doublesymmetry.trackplayer.TrackPlayer
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext

import com.rallabex.RecordingPromise
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class EqualizerModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var module: EqualizerModule
    private lateinit var trackPlayer: TrackPlayer.MusicModule

    @Before
    fun setUp() {
        resetEqualizer()
        start(EqualizerPackage(), TrackPlayer())
        trackPlayer.setupPlayer()
    }

    @After
    fun tearDown() = module.invalidate()

    /** What the host does at start-up: a context with the app's packages, modules by name. */
    private fun start(vararg packages: ReactPackage) {
        val rc = ReactApplicationContext(app)
        rc.registerPackages(*packages)
        module = rc.getNativeModule("RallabexEqualizer") as EqualizerModule
        rc.getNativeModule("TrackPlayerModule")?.let { trackPlayer = it as TrackPlayer.MusicModule }
    }

    private fun field(name: String) = RallabexEqualizer::class.java.getDeclaredField(name).apply { isAccessible = true }

    /** The attached effects by session (Robolectric keeps no list of SDK 35's effects). */
    @Suppress("UNCHECKED_CAST")
    private fun effects() = field("effects").get(null) as HashMap<Int, AudioEffect>

    /** RallabexEqualizer is an object: each test starts it as a new process would. */
    private fun resetEqualizer() {
        effects().apply { values.forEach { it.release() } }.clear()
        (field("knownOutputs").get(null) as HashSet<*>).clear()
        field("routeWatcher").set(null, null)
        field("loaded").setBoolean(null, false)
        field("enabled").setBoolean(null, false)
        field("gains").set(null, FloatArray(5))
        app.getSharedPreferences("rallabex_eq", Context.MODE_PRIVATE).edit().clear().commit()
    }

    private fun apply(enabled: Boolean, vararg gains: Double): Any? {
        val array = Arguments.createArray().apply { gains.forEach(::pushDouble) }
        return RecordingPromise().also { module.apply(enabled, array, it) }.await().value
    }

    private fun sync() = RecordingPromise().also { module.sync(it) }.await().value

    private fun player() = trackPlayer.musicService.player.exoPlayer

    private fun newSession(): Int {
        val id = app.getSystemService(AudioManager::class.java)!!.generateAudioSessionId()
        player().setAudioSessionId(id)
        return id
    }

    private fun effectOf(session: Int): AudioEffect? = effects()[session]

    private fun band(session: Int, band: Int) = (effectOf(session) as DynamicsProcessing).getPreEqBandByChannelIndex(0, band).gain

    /** Robolectric builds every device with id 0 and no role: both are set here. */
    private fun device(type: Int, id: Int, sink: Boolean = true): AudioDeviceInfo {
        val device = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
        val port = ReflectionHelpers.getField<Any>(device, "mPort")
        ReflectionHelpers.setField(port, "mRole", if (sink) AudioPort.ROLE_SINK else AudioPort.ROLE_SOURCE)
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", id)
        return device
    }

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun applyStoresThePresetAndAttachesOneEffectToThePlayersSession() {
        assertEquals(true, apply(true, 6.0, 0.0, -3.0))
        val prefs = app.getSharedPreferences("rallabex_eq", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("enabled", false))
        assertEquals("6.0,0.0,-3.0,0.0,0.0", prefs.getString("gains", null))

        val session = player().audioSessionId
        val dp = effectOf(session) as DynamicsProcessing
        assertTrue(dp.enabled)
        assertEquals(1, effects().size)
        // 31 Hz lies below the first band and takes its gain; 125 Hz lies between 60 and 230 Hz.
        assertEquals(6f, band(session, 0), 0.01f)
        assertEquals(2.7f, band(session, 2), 0.05f)
        assertTrue(dp.getLimiterByChannelIndex(0).isEnabled)

        // Off keeps the effect, disabled; no gains give five zeros.
        assertEquals(true, apply(false, 6.0))
        assertSame(dp, effectOf(session))
        assertFalse(dp.enabled)
        apply(true)
        assertEquals("0.0,0.0,0.0,0.0,0.0", prefs.getString("gains", null))
        assertEquals(0f, band(session, 0), 0.01f)
    }

    @Test
    fun withoutAPlayerSessionNothingIsAttached() {
        // The track player is registered but not set up yet: no session.
        start(EqualizerPackage(), TrackPlayer())
        assertEquals(false, apply(true, 6.0))
        // No track player at all.
        start(EqualizerPackage())
        assertEquals(false, sync())
        assertTrue(effects().isEmpty())
    }

    @Test
    fun syncFollowsTheSessionAndReusesTheEffectOfAnUnchangedOne() {
        apply(true, 3.0)
        val old = player().audioSessionId
        val session = newSession()
        assertEquals(true, sync())
        assertNull(effectOf(old))
        val fx = effectOf(session)
        assertEquals(3f, band(session, 0), 0.01f)
        assertEquals(true, sync())
        assertSame(fx, effectOf(session))
    }

    @Test
    fun outputChangesRecreateTheEffectsResyncAndReapply() {
        // The speaker is there before the first attach, so it is known from the start.
        val am = shadowOf(app.getSystemService(AudioManager::class.java))
        val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2)
        am.addOutputDevice(speaker, false)
        apply(true, 6.0)
        var session = player().audioSessionId
        val first = effectOf(session)!!

        val headphones = device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, 7)
        am.addOutputDevice(headphones, true)
        idleFor(1_499)
        assertSame(first, effectOf(session))
        idleFor(1)
        val recreated = effectOf(session)!!
        assertNotSame(first, recreated)
        assertTrue(recreated.enabled)

        // The preset is applied once more 5 s after the change.
        recreated.enabled = false
        idleFor(3_500)
        assertTrue(recreated.enabled)

        // A removal is a change too; the module's route listener resyncs to the new session.
        session = newSession()
        am.removeOutputDevice(headphones, true)
        idleFor(1_500)
        assertEquals(6f, band(session, 0), 0.01f)

        // An input device, or an output already known, changes nothing.
        val attached = effectOf(session)
        am.addInputDevice(device(AudioDeviceInfo.TYPE_BUILTIN_MIC, 8, sink = false), true)
        am.addOutputDevice(speaker, true)
        idleFor(5_000)
        assertSame(attached, effectOf(session))

        // Once invalidated, the module no longer follows output changes.
        module.invalidate()
        val later = newSession()
        am.addOutputDevice(headphones, true)
        idleFor(1_500)
        assertNull(effectOf(later))
    }

    @Test
    fun theFirstAttachReadsTheStoredPreset() {
        val prefs = app.getSharedPreferences("rallabex_eq", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("enabled", true).putString("gains", "4.0,0.0,0.0,0.0,-4.0").commit()
        assertEquals(true, sync())
        val session = player().audioSessionId
        assertEquals(4f, band(session, 0), 0.01f)
        assertEquals(-4f, band(session, 9), 0.01f)

        // Gains that are not five numbers are ignored; enabled is read all the same.
        resetEqualizer()
        prefs.edit().putBoolean("enabled", true).putString("gains", "4.0,x,0.0").commit()
        assertEquals(true, sync())
        assertTrue(effectOf(session)!!.enabled)
        assertEquals(0f, band(session, 0), 0.01f)
    }
}
