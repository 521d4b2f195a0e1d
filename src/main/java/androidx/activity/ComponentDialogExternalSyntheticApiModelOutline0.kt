/*
 * Static helpers that each forward their arguments to one Android framework constructor, cast,
 * getter or setter and return the result. Parameters marked with !! throw NullPointerException
 * when null; others pass null through. No state is kept, so calls may come in any order.
 */
package androidx.activity

import android.app.job.JobWorkItem
import android.app.slice.Slice
import android.app.slice.SliceSpec
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.res.Configuration
import android.media.session.MediaSession
import android.net.Uri
import android.os.Bundle
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

object ComponentDialogExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun newJobWorkItem(intent: Intent?): JobWorkItem {
        return JobWorkItem(intent);
    }

    @JvmStatic
    fun copySliceBuilder(builder: Slice.Builder?): Slice.Builder {
        return Slice.Builder(builder!!);
    }

    @JvmStatic
    fun newSliceBuilder(uri: Uri?, spec: SliceSpec?): Slice.Builder {
        // The uri must be non-null, but spec is passed on as given, even when null.
        return Slice.Builder(uri!!, spec);
    }

    @JvmStatic
    fun newSliceSpec(type: String?, revision: Int): SliceSpec {
        return SliceSpec(type!!, revision);
    }

    @JvmStatic
    fun newShortcutInfoBuilder(context: Context?, id: String?): ShortcutInfo.Builder {
        return ShortcutInfo.Builder(context!!, id!!);
    }

    @JvmStatic
    fun newMediaSession(context: Context?, tag: String?, sessionInfo: Bundle?): MediaSession {
        // Context and tag are required; a null sessionInfo reaches the constructor unchanged.
        return MediaSession(context!!, tag!!, sessionInfo);
    }

    @JvmStatic
    fun newUninitializedPropertyMapException(): InspectionCompanion.UninitializedPropertyMapException {
        return InspectionCompanion.UninitializedPropertyMapException();
    }

    @JvmStatic
    fun castToOnBackInvokedCallback(from: Any?): OnBackInvokedCallback? {
        // A null argument returns null, while a non-null object of another type throws
        // ClassCastException.
        return from as OnBackInvokedCallback?;
    }

    @JvmStatic
    fun getOnBackInvokedDispatcher(componentDialog: ComponentDialog?): OnBackInvokedDispatcher {
        return componentDialog!!.onBackInvokedDispatcher;
    }

    @JvmStatic
    fun doNothing() {}

    @JvmStatic
    fun setColorMode(configuration: Configuration?, colorMode: Int) {
        // Changes the passed Configuration in place, with colorMode stored unchecked.
        configuration!!.colorMode = colorMode;
    }

    /**
     * The empty body means calling it has no effect.
     */
    @JvmStatic
    fun doNothingElse() {}
}
