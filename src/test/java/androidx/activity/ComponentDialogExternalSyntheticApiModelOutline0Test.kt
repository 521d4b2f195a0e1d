/*
 * The helper object's calls behave as their comments state: null arguments, casts, and the
 * platform objects they build.
 */
package androidx.activity

import android.content.res.Configuration
import android.net.Uri
import android.window.OnBackInvokedCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric supplies the Android classes these helpers build and change, so each check below
 * runs on a real platform object rather than a mock.
 */
@RunWith(RobolectricTestRunner::class)
class ComponentDialogExternalSyntheticApiModelOutline0Test {
    private val helpers = ComponentDialogExternalSyntheticApiModelOutline0

    @Test
    fun helpersBuildPlatformObjectsAndFollowTheirNullRules() {
        val context = RuntimeEnvironment.getApplication()
        // A null third argument is accepted here, while a null tag throws NullPointerException, as
        // the check after the release shows.
        val session = helpers.newMediaSession(context, "tag", null)
        assertNotNull(session.sessionToken)
        session.release()
        assertThrows(NullPointerException::class.java) { helpers.newMediaSession(context, null, null) }

        // The id given to the helper becomes the built shortcut's id; the short label is set
        // before building.
        val shortcut = helpers.newShortcutInfoBuilder(context, "play").setShortLabel("Play").build()
        assertEquals("play", shortcut.id)

        // A null spec passes through; a null uri throws.
        helpers.newSliceBuilder(Uri.parse("content://x/y"), null)
        assertThrows(NullPointerException::class.java) { helpers.newSliceBuilder(null, null) }
        // The revision passed in is kept unchanged on the spec.
        assertEquals(3, helpers.newSliceSpec("list", 3).revision)

        // The cast lets null through, returns the very same callback, and throws
        // ClassCastException for any other type.
        assertNull(helpers.castToOnBackInvokedCallback(null))
        val callback = OnBackInvokedCallback { }
        assertEquals(callback, helpers.castToOnBackInvokedCallback(callback))
        assertThrows(ClassCastException::class.java) { helpers.castToOnBackInvokedCallback("not a callback") }

        val configuration = Configuration()
        // The helper stores the value exactly as given, so reading it back returns the same
        // number.
        helpers.setColorMode(configuration, 12345)
        assertEquals(12345, configuration.colorMode)
    }
}
