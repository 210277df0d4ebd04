package app.dragdrop

import android.content.Context

/** The application's context for the code that runs outside an activity, and its files path. */
class AppRepository(context: Context) {

    private val appContext: Context = context.applicationContext ?: context

    fun getContext(): Context = appContext

    fun getPath(): String = appContext.filesDir.path

    fun context(): Context = appContext

    fun appContext(): Context = appContext
}
