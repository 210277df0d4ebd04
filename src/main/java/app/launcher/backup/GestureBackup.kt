/*
 * Backs up and restores the home gesture library as Base64 text. serialize reads the gesture file
 * from app storage, encodes it without padding and wraps it in the home-gesture prefix and end
 * marker. On restore, deserialize keeps the encoded part and restoreGestures decodes it to a temp
 * file, loads it as a gesture library and copies each entry, under a possibly shortened name, into
 * a separate library file, dropping entries that cannot work on this device. finishRestore then
 * deletes the temp file and moves the new library over the live gesture file. gestureFile carries
 * the result between these steps, and null leaves the live file alone.
 */
package app.launcher.backup

import android.content.pm.PackageManager
import android.gesture.GestureLibraries
import android.util.Base64
import app.dragdrop.AppSettings.INSTANCE as AppConfig
import app.dragdrop.ErrorLogger
import g.app.gl.al.setup.GestureFileHelper
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader
import java.nio.channels.FileChannel

class GestureBackup(utilRepo: UtilRepository) {

    /**
     * Set by restoreGestures to the rebuilt library, or null when loading or restoring failed;
     * finishRestore replaces the live gesture file only when it is non-null.
     */
    private var gestureFile: File? = null
    private val packageManager = AppConfig.repo.getContext().packageManager!!
    private val libraryPath =  AppConfig.repo.getContext().filesDir.toString()+ File.separator +"gesbackup"
    /**
     * Constructing the class throws if getExternalFilesDir returns null.
     */
    private val tempPath = AppConfig.repo.getContext().getExternalFilesDir(null)!!.path +File.separator +"gesbackup-temp"
    /**
     * Holds the Base64 text between reading or parsing and restoring.
     */
    private var encodedData = ""


    /**
     * Copies the whole source channel into the destination, then closes and deletes the source.
     * The destination is opened first, so it is created or emptied even when the source is
     * missing; that FileNotFoundException is logged, not rethrown.
     */
    private fun moveFile(sourceFile: File, destFile: File) {
        var source: FileChannel? = null
        var destination: FileChannel? = null
        try {
            destination = FileOutputStream(destFile).channel
            source = FileInputStream(sourceFile).channel
            source!!.transferTo(0, source.size(), destination)
            source.close()
            sourceFile.delete()
        }
        catch(e: FileNotFoundException) {
            ErrorLogger.logException(e)
        }
        finally {
            source?.close()
            destination?.close()
        }
    }



    /**
     * getPackageInfo throws when the package is not found; any exception counts as not installed.
     */
    private fun isPackageInstalled(packageName: String): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        }
        catch (e: Exception){
            ErrorLogger.logException(e)
            false
        }
    }


    fun restoreGestures(){

        gestureFile = File(tempPath)
        if(gestureFile!!.exists()) gestureFile!!.delete()

        // Decodes with the same NO_PADDING flag that readEncodedGestures encodes with.
        FileOutputStream(gestureFile!!).use { writer ->
            writer.write(Base64.decode(encodedData, Base64.NO_PADDING))
        }
        gestureFile = File(libraryPath)
        // The rebuilt library starts from no file, since entries are added to it one by one below.
        if(gestureFile!!.exists()) gestureFile!!.delete()
        // the stored flag is read but always treated as set
        val isBanned = AppConfig.getPrefs().getBoolean("ISPRO",false) || true
        val fixPro = !isBanned && AppConfig.getPrefs().getBoolean("BECOMEFREE",false)
        val gestureSet = GestureLibraries.fromFile(tempPath)!!
        // If the temp file cannot be loaded, gestureFile becomes null and the live file is kept.
        if(gestureSet.load()) {
            val newGestureSet = GestureLibraries.fromFile(libraryPath)
            // return@forEach skips only the current entry.
            gestureSet.gestureEntries.forEach { entry: String ->
                var editedEntry: String = entry
                if(!fixPro){
                    if(editedEntry.contains("[!na]")) {
                        // has package name
                        val packStart = editedEntry.indexOf("[!na]")+"[!na]".length
                        val packEnd = editedEntry.indexOf("[!cln]")
                        val packName = editedEntry.substring(packStart, packEnd)
                        if(isPackageInstalled(packName)){
                            // proceed as normal
                        }
                        else{
                           // keep only the part before " / "
                            if(editedEntry.contains(" / ")){
                                val subEnd = editedEntry.indexOf(" / ")
                                editedEntry = editedEntry.substring(0, subEnd)
                            }
                            else return@forEach
                        }
                    }
                    else{
                        //special gesture
                        if(editedEntry.contains("/EvnT?!/torch/EvnTAct?!/")){
                            // flashlight
                            if(!AppConfig.repo.getContext().packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){
                                // Torch gestures are dropped on devices without a camera flash.
                                return@forEach
                            }
                        }
                    }
                }
                else{
                    // When fixPro is set, an entry holding any of these markers is dropped, and
                    // other entries with a slash keep only the text before " / ".
                    if(editedEntry.contains("/")){
                        if(editedEntry.contains("/EvnT?!/") ||
                            editedEntry.contains("/OnApp?!/") ||
                            editedEntry.contains("/OnShortcut?!") ||
                            editedEntry.contains("/OnAUG?!/")){
                            return@forEach
                        }
                        else{
                            // contains some data. separate
                            if(editedEntry.contains(" / ")){
                                val subEnd = editedEntry.indexOf(" / ")
                                editedEntry = editedEntry.substring(0, subEnd )
                            }
                        }
                    }
                }
                // Gestures are looked up under the original entry name but stored under the edited
                // one; the library is saved after each add, so its file exists once one gesture is
                // copied.
                gestureSet.getGestures(entry).forEach {
                    newGestureSet.addGesture(editedEntry, it)
                    newGestureSet.save()
                }
            }
        }
        else gestureFile = null
    }

    fun serialize(): String{
        val prefix  = getPrefix()
        readEncodedGestures()
        return prefix+ encodedData +" <-[END]->"
    }


    fun getPrefix(): String{
        return "[HOME-GESTURE]->"
    }

    /**
     * If the gesture file is missing, encodedData keeps what it held before, and serialize returns
     * that.
     */
    fun readEncodedGestures() {
        val path = AppConfig.repo.getContext().filesDir.toString() + GestureFileHelper.getFilePath()
        val gestureFile = File(path)

        if(!gestureFile.exists()) return
        val fis = FileReader(gestureFile)

        encodedData = Base64.encodeToString(gestureFile.readBytes(), Base64.NO_PADDING)
        fis.close()
    }

    fun deserialize(encodedString:String){
        // Skips the prefix length without checking its content and removes the end marker.
        encodedData = encodedString.substring(getPrefix().length).removeSuffix(" <-[END]->")
        // Any exception while restoring is logged and nulls gestureFile, so finishRestore then
        // only removes the temp file.
        try{
            restoreGestures()
        }
        catch (e: Exception){
            ErrorLogger.logException(e)
            gestureFile = null
        }
        // Runs after both success and a caught failure, so the temp file is cleaned up either way.
        finishRestore()
    }

    fun finishRestore(){
        //move file to gestures and delete old gestures
        val temp = File(tempPath)
        if(temp.exists()) temp.delete()
        // The old gesture file is deleted before the move; if the rebuilt library was never
        // written, moveFile logs the missing file and leaves an empty live file.
        gestureFile?.run {
            val realFile = File(AppConfig.repo.getContext().filesDir.toString() + GestureFileHelper.getFilePath())
            if(realFile.exists()) realFile.delete()
            moveFile(this, realFile)
        }

    }

}
