package app.dragdrop

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the edit, crop and icon-pack tests share: an installed app, the home screen, a picture. */
object EditTestSupport {

    val mail = ComponentName("com.example.mail", "com.example.mail.Main")

    fun addActivity(component: ComponentName, category: String) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(category) })
    }

    fun startHome(): HomeActivity {
        addActivity(mail, Intent.CATEGORY_LAUNCHER)
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    /** A picked picture (Robolectric's MediaStore answers any URI with a bitmap). */
    val picture: Uri = Uri.parse("content://media/external/images/media/1")

    fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }
}
