package app.dragdrop

import android.content.Intent

/**
 * A shortcut request that reaches the running home screen's receiver is handed on to the
 * manifest's shortcut receiver, which places it.
 */
class ShortcutReceiver {

    fun handle(intent: Intent) {
        val context = AppSettings.INSTANCE.getRepo().getContext()
        context.sendBroadcast(
            Intent(intent).setClassName(context, "g.app.gl.al.shortcut.AddToHomeShortcutListener")
        )
    }
}
