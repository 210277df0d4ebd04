/*
 * Checks the text ErrorLogger writes to error_log.txt in the app's external files directory. The
 * file must gain each entry in turn, with the exception line, its stack frames and only the first
 * cause. It must also do so when no HomeActivity has run yet.
 */
package app.dragdrop

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ErrorLoggerTest {

    @Test
    fun writeLogAppendsTheExceptionItsFramesAndOneCause() {
        val context = RuntimeEnvironment.getApplication()
        // The chain has two causes, so the assertions can show that the first is written under a "
        // Cause ---- " header and the second is left out.
        val root = IllegalStateException("root cause", IllegalArgumentException("deeper"))
        val error = RuntimeException("top failure", root)

        ErrorLogger.INSTANCE.writeLog(context, error)
        // A second call must add to the file, since the first entry's text is still asserted
        // below.
        ErrorLogger.INSTANCE.writeLog(context, IllegalArgumentException("second entry"))

        val text = File(context.getExternalFilesDir(null), "error_log.txt").readText()
        assertTrue(text.contains("java.lang.RuntimeException: top failure"))
        // A frame line names this test method and its file, which proves that stack frames are
        // written.
        assertTrue(text.contains("writeLogAppendsTheExceptionItsFramesAndOneCause(ErrorLoggerTest.kt:"))
        assertTrue(text.contains(" Cause ---- \njava.lang.IllegalStateException: root cause"))
        assertFalse(text.contains("deeper"))
        assertTrue(text.contains("second entry"))
    }

    @Test
    fun logExceptionBeforeAnyActivityHasStartedWritesItsEntry() {
        // As in a fresh process: the application has started, no HomeActivity has set the repo.
        val context = RuntimeEnvironment.getApplication()
        // A null repo is the state of a fresh process that has not yet started HomeActivity.
        AppSettings.repo = null

        ErrorLogger.logException(IllegalStateException("no widget host yet"))

        val text = File(context.getExternalFilesDir(null), "error_log.txt").readText()
        assertTrue(text.contains("java.lang.IllegalStateException: no widget host yet"))
    }
}
