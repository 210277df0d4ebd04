/*
 * Writes the prepared backup to a document the user chose, on a worker thread, and reports the
 * result to BackUpRestore on the UI thread. It loads the activity's current BackupHelper and
 * writes its export text. It then reads the name and size back from the content provider and picks
 * the saved message, the size error or the generic error. The progress dialog is dismissed at the
 * end.
 */
package app.launcher.backup

import android.net.Uri
import android.provider.OpenableColumns
import app.dragdrop.ErrorLogger
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class BackupWriter(
    private val restore: BackUpRestore,
    private val uri: Uri
) : Runnable {

    override fun run() {
        try {
            // Mode "wt" opens the document for writing with truncation, so existing content is
            // replaced rather than appended to.
            restore.contentResolver.openFileDescriptor(uri, "wt")?.use { descriptor ->
                FileOutputStream(descriptor.fileDescriptor).use { stream ->
                    val helper = BackUpRestore.getHelper(restore)
                    helper.load()
                    // An empty export is reported as a backup error and nothing is written.
                    if (helper.exportText().isEmpty()) {
                        restore.runOnUiThread { BackUpRestore.notifyBackupError(restore) }
                    } else {
                        stream.write(helper.exportText().toByteArray())
                        var fileName = ""
                        var fileSize: Long = 0

                        // Queried after the write; a SIZE of 0 falls back below to the channel
                        // size of the open descriptor.
                        restore.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                            cursor.moveToFirst()
                            fileName = cursor.getString(nameIndex)
                            fileSize = cursor.getLong(sizeIndex)
                        }

                        if (fileSize == 0L) {
                            fileSize = FileInputStream(descriptor.fileDescriptor).channel.size()
                        }

                        // Integer division by 1048576, so up to 11534335 bytes counts as within
                        // the limit of 10; the file stays written in either case.
                        if (fileSize / 1048576 <= 10) {
                            restore.runOnUiThread { BackUpRestore.notifyBackupSaved(restore, fileName) }
                        } else {
                            restore.runOnUiThread { BackUpRestore.notifyFileSizeError(restore) }
                        }
                    }
                }
            }
        } catch (e: FileNotFoundException) {
            ErrorLogger.logException(e)
            restore.runOnUiThread { BackUpRestore.notifyBackupError(restore) }
        } catch (e: IOException) {
            ErrorLogger.logException(e)
            restore.runOnUiThread { BackUpRestore.notifyBackupError(restore) }
        }
        // Runs after success and after either caught exception, so the progress dialog is closed
        // on those paths.
        restore.runOnUiThread { BackUpRestore.hideProgress(restore) }
    }
}
