/*
 * Restyles app icons with an icon pack named in the shared preferences. Construction runs init,
 * which opens the pack's resources and, for a pack other than this app, has loadAppFilter read its
 * appfilter XML. That fills a map from component strings to drawable names, lists of back, mask
 * and upon bitmaps, and a scale factor. applyIconPack and applyIcon then look each app up in the
 * map. A mapped name is loaded from the pack, a "/"-prefixed entry becomes a day-of-month calendar
 * icon, and every other case is composed by buildIcon from the app's default icon.
 */
package app.dragdrop

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.TextUtils
import app.dragdrop.AppDetail as DragDropItem
import app.dragdrop.AppSettings.INSTANCE as AppConstants
import app.dragdrop.ErrorLogger as ExceptionLogger
import java.util.Calendar
import kotlin.math.abs
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * init runs from the constructor. If the icon pack preference is off, componentDrawables stays
 * null, so applyIcon and applyIconPack change nothing.
 */
class LayoutConfig(mContext: Context) {
    /**
     * These are the icon pack's Resources, not this app's. They are used for identifier lookups
     * and for the BitmapDrawables returned here, and stay null while no pack is active.
     */
    private var resources: Resources? = null
    private val tagIconBack = "iconback"
    private val tagIconUpon = "iconupon"
    private val tagIconMask = "iconmask"
    private val tagScale = "scale"
    private val attrFactor = "factor"
    /**
     * Set only when a scale tag's factor parses. It changes how updateScale decides whether to
     * fall back to a scale of 1.
     */
    private var hasScaleAttr = false
    private var iconPackPackage: String? = null
    /**
     * The three layer lists are created empty in init before parsing. buildIcon picks one entry
     * from each by the same class-name sum, so an app gets matching layers.
     */
    private var backBitmaps: MutableList<Bitmap>? = null
    private var maskBitmaps: MutableList<Bitmap>? = null
    private var uponBitmaps: MutableList<Bitmap>? = null
    /**
     * Keys are component strings as written in appfilter, compared against the
     * "ComponentInfo{package/class}" text built in applyIcon. Values are drawable names, or "/"
     * followed by a prefix for calendar entries.
     */
    private var componentDrawables: HashMap<String, String>? = null
    private val tagCalendar = "calendar"
    private val attrComponent = "component"
    private val attrDrawable = "drawable"
    private val attrPrefix = "prefix"
    private val tagItem = "item"
    private var packageManager: PackageManager? = null
    /**
     * Position of the scaled icon inside the full-size bitmap, computed by updateScale so the icon
     * is centred.
     */
    private var offsetX = 0
    private var offsetY = 0
    private var iconSize = 0
    private var scale = 0.75f

    init {
        init(mContext)
    }

    // Composes back, masked and scaled icon, and upon images; the images are picked by the class name's char sum
    private fun buildIcon(className: String, drawable: Drawable?): Drawable? {
        // A non-positive global size leaves nothing to draw into, so the given drawable is
        // returned unchanged.
        if (AppConstants.iconSize <= 0) {
            return drawable
        }
        // With no layers and scale 1, composing would only copy the icon, so it is returned as is.
        if (backBitmaps!!.isEmpty() && uponBitmaps!!.isEmpty() && maskBitmaps!!.isEmpty() && scale == 1f) {
            return drawable
        }
        // For example, "ab" sums to 97 + 98 = 195, and with 3 back bitmaps wrapIndex picks 195 % 3
        // = 0.
        val hash = sumChars(className)
        val bitmap = Bitmap.createBitmap(AppConstants.iconSize, AppConstants.iconSize, Bitmap.Config.ARGB_4444)
        val canvas = Canvas(bitmap)
        if (backBitmaps!!.isNotEmpty()) {
            val backBitmap = backBitmaps!![wrapIndex(hash, backBitmaps!!.size)]
            if (backBitmap != null) {
                canvas.drawBitmap(backBitmap, 0f, 0f, null)
            }
        }
        // iconSize is set only by updateScale. While it is 0, the app's own icon is left out and
        // only the back and upon layers are drawn.
        if (iconSize > 0) {
            val scaledIcon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_4444)
            val iconCanvas = Canvas(scaledIcon)
            drawable!!.setBounds(0, 0, iconSize, iconSize)
            drawable.draw(iconCanvas)
            iconCanvas.save()
            if (maskBitmaps!!.isNotEmpty()) {
                val maskBitmap = maskBitmaps!![wrapIndex(hash, maskBitmaps!!.size)]
                if (maskBitmap != null) {
                    val maskedIcon = Bitmap.createBitmap(AppConstants.iconSize, AppConstants.iconSize, Bitmap.Config.ARGB_4444)
                    val maskedCanvas = Canvas(maskedIcon)
                    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                    // The icon is drawn at the centring offset. Then the mask is drawn with
                    // DST_OUT, which clears the icon's pixels wherever the mask is opaque, before
                    // the result goes onto the back layer.
                    maskedCanvas.drawBitmap(scaledIcon, offsetX.toFloat(), offsetY.toFloat(), null)
                    maskedCanvas.save()
                    maskedCanvas.restore()
                    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
                    maskedCanvas.drawBitmap(maskBitmap, 0f, 0f, paint)
                    paint.xfermode = null
                    maskedCanvas.save()
                    canvas.drawBitmap(maskedIcon, 0f, 0f, null)
                }
            } else {
                // Without masks, the scaled icon goes straight onto the back layer at the centring
                // offset.
                canvas.drawBitmap(scaledIcon, offsetX.toFloat(), offsetY.toFloat(), null)
            }
        }
        // The upon layer is drawn last so it sits above the icon.
        if (uponBitmaps!!.isNotEmpty()) {
            val uponBitmap = uponBitmaps!![wrapIndex(hash, uponBitmaps!!.size)]
            if (uponBitmap != null) {
                canvas.drawBitmap(uponBitmap, 0f, 0f, null)
            }
        }
        canvas.save()
        return BitmapDrawable(resources, bitmap)
    }

    private fun loadBitmap(drawableName: String): Bitmap? {
        // The name is resolved in the pack's package. An identifier of 0 means the pack has no
        // such drawable, and null is returned.
        val identifier = resources!!.getIdentifier(drawableName, "drawable", iconPackPackage)
        if (identifier != 0) {
            val drawable = packageManager!!.getDrawable(iconPackPackage!!, identifier, null)
            if (drawable != null) {
                // The drawable is rasterised at the full global icon size, whatever its own
                // intrinsic size.
                val bitmap = Bitmap.createBitmap(AppConstants.iconSize, AppConstants.iconSize, Bitmap.Config.ARGB_4444)
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, AppConstants.iconSize, AppConstants.iconSize)
                drawable.draw(canvas)
                return bitmap
            }
            return null
        }
        return null
    }

    // Calendar entries are stored as "/" + prefix; the day of month completes the drawable name
    private fun applyCalendarIcon(app: DragDropItem, entry: String) {
        // The drawable name is the prefix plus the unpadded day of the month, so prefix "cal_" on
        // day 7 gives "cal_7". On success, the app is marked dirty and put back into allItems at
        // its old index, or appended if it was absent.
        val instance = Calendar.getInstance()
        val day = instance[Calendar.DATE]
        val builder = StringBuilder()
        // Strips the "/" marker that loadAppFilter put before the prefix.
        val prefix = entry.substring(1)
        val drawable = loadDrawable(builder.append(prefix).append(day).toString())
        if (drawable != null) {
            val index: Int = AppConstants.allItems!!.indexOf(app)
            app.icon = drawable
            if (index >= 0) {
                AppConstants.allItems!!.removeAt(index)
                app.isDirty = true
                AppConstants.allItems!!.add(index, app)
            } else {
                app.isDirty = true
                AppConstants.allItems!!.add(app)
            }
        } else {
            // If the pack has no drawable for today, the default icon is composed with the pack's
            // layers instead.
            val builtIcon = buildIcon(app.className!!, app.getDefaultIcon())
            if (builtIcon != null) {
                app.icon = builtIcon
            }
        }
    }

    private fun loadDrawable(drawableName: String): Drawable? {
        val bitmap: Bitmap? = loadBitmap(drawableName)
        if (bitmap != null) {
            return BitmapDrawable(resources, bitmap)
        }
        return null
    }

    /**
     * The filter is read from the pack's compiled xml resource when one exists. Otherwise it is
     * read from the pack's assets with a namespace-aware pull parser using UTF-8.
     */
    private fun loadAppFilter() {
        componentDrawables = HashMap()
        var parser: XmlPullParser? = null
        var stream: java.io.InputStream? = null
        try {
            val identifier = resources!!.getIdentifier("appfilter", "xml", iconPackPackage)
            if (identifier != 0) {
                parser = resources!!.getXml(identifier)
            } else {
                stream = resources!!.assets.open("appfilter.xml")
                val factory = XmlPullParserFactory.newInstance()
                factory.isNamespaceAware = true
                parser = factory.newPullParser()
                parser!!.setInput(stream, "UTF-8")
            }
        } catch (e: Exception) {
            // Without a readable filter the parser stays null and the icon pack is turned off below
        }
        if (parser != null) {
            try {
                // Each handled branch advances the parser itself and continues. The final next
                // call covers end tags, text and start tags with any other name.
                while (parser.eventType != XmlPullParser.END_DOCUMENT) {
                    when {
                        parser.eventType != XmlPullParser.START_TAG -> {
                            parser.next()
                            continue
                        }
                        parser.name == tagCalendar -> {
                            val component = parser.getAttributeValue(null, attrComponent)
                            val prefix = parser.getAttributeValue(null, attrPrefix)
                            if (component != null && prefix != null) {
                                // A calendar entry is kept only if the pack has a drawable named
                                // the prefix followed by 11.
                                val identifier = resources!!.getIdentifier("${prefix}11", "drawable", iconPackPackage)
                                if (identifier != 0) {
                                    componentDrawables!![component] = "/$prefix"
                                }
                            }
                            parser.next()
                            continue
                        }
                        parser.name == tagItem -> {
                            val component = parser.getAttributeValue(null, attrComponent)
                            val drawableName = parser.getAttributeValue(null, attrDrawable)
                            if (component != null && drawableName != null) {
                                // For a repeated component, a later item replaces the stored
                                // mapping, including a calendar entry, only if its drawable exists
                                // in the pack. A first occurrence is stored without that check.
                                if (componentDrawables!!.containsKey(component)) {
                                    val identifier = resources!!.getIdentifier(
                                        drawableName,
                                        "drawable",
                                        iconPackPackage
                                    )
                                    if (identifier != 0) {
                                        componentDrawables!![component] = drawableName
                                    }
                                } else {
                                    componentDrawables!![component] = drawableName
                                }
                            }
                            parser.next()
                            continue
                        }
                        parser.name == tagIconBack -> {
                            // Every attribute value is taken as a drawable name, whatever the
                            // attribute is called. Names the pack lacks are skipped.
                            val attributeCount = parser.attributeCount
                            if (attributeCount > 0) {
                                for (index in 0 until attributeCount) {
                                    val img = parser.getAttributeValue(index)
                                    val bitmap = loadIconBitmap(img)
                                    if (bitmap != null) {
                                        backBitmaps!!.add(bitmap)
                                    }
                                }
                            }
                            parser.next()
                            continue
                        }
                        parser.name == tagIconUpon -> {
                            val attributeCount = parser.attributeCount
                            if (attributeCount > 0) {
                                for (index in 0 until attributeCount) {
                                    val img = parser.getAttributeValue(index)
                                    val bitmap = loadIconBitmap(img)
                                    if (bitmap != null) {
                                        uponBitmaps!!.add(bitmap)
                                    }
                                }
                            }
                            parser.next()
                            continue
                        }
                        parser.name == tagIconMask -> {
                            val attributeCount = parser.attributeCount
                            if (attributeCount > 0) {
                                for (index in 0 until attributeCount) {
                                    val img = parser.getAttributeValue(index)
                                    val bitmap = loadIconBitmap(img)
                                    if (bitmap != null) {
                                        maskBitmaps!!.add(bitmap)
                                    }
                                }
                            }
                            parser.next()
                            continue
                        }
                        parser.name == tagScale -> {
                            val factor = parser.getAttributeValue(null, attrFactor)
                            if (!TextUtils.isEmpty(factor)) {
                                try {
                                    // An unparsable factor resets scale to 0.75 and leaves
                                    // hasScaleAttr false.
                                    scale = factor.toFloat()
                                    hasScaleAttr = true
                                } catch (e: Exception) {
                                    scale = 0.75f
                                }
                            }
                            parser.next()
                            continue
                        }
                    }
                    parser.next()
                }
                // updateScale runs only after the whole document has been read, because its choice
                // depends on how many layer bitmaps were loaded.
                updateScale()
            } catch (e: Exception) {
                ExceptionLogger.logException(e)

                // On a parse error, the error is logged and the preferences are switched back to
                // the default pack. Mappings read before the error stay in this instance's map.
                AppConstants.prefs.edit().putBoolean("ICONPACK", false)
                    .putString("ICONPACKPACKAGE", "g.app.gl.al")
                    .putString("ICONPACKPACKAGELABEL", "Default").apply()
            }
        } else {
            AppConstants.prefs.edit().putBoolean("ICONPACK", false)
                .putString("ICONPACKPACKAGE", "g.app.gl.al")
                .putString("ICONPACKPACKAGELABEL", "Default").apply()
        }
        // stream is non-null only on the assets path.
        stream?.close()
    }

    /**
     * For example, a sum of 195 with 4 bitmaps gives index 3.
     */
    private fun wrapIndex(value: Int, size: Int): Int {
        return value % size
    }

    private fun updateScale() {
        // A negative factor is used by its magnitude.
        scale = abs(scale)
        val absScale = scale
        if (hasScaleAttr) {
            // With an explicit factor, only a zero factor and no layers reset the scale to 1.
            // Without a scale tag, a pack with no layers always draws icons at full size.
            if (absScale == 0f && backBitmaps!!.size < 1 && uponBitmaps!!.size < 1 && maskBitmaps!!.size < 1) {
                scale = 1f
            }
        } else if (backBitmaps!!.size < 1 && uponBitmaps!!.size < 1 && maskBitmaps!!.size < 1) {
            scale = 1f
        }
        // For example, a size of 192 at 0.75 gives 144, and the offset is (192 - 144) / 2 = 24. A
        // factor above 1 gives a negative offset, and the canvas clips the overflow.
        iconSize = (AppConstants.iconSize * scale).toInt()
        offsetX = (AppConstants.iconSize - iconSize) / 2
        offsetY = offsetX
    }

    private fun init(context: Context) {
        // Resetting first means a disabled or missing pack leaves resources and packageManager
        // null.
        packageManager = null
        resources = null
        if (!AppConstants.prefs.getBoolean("ICONPACK", false)) {
            return
        }
        packageManager = context.packageManager

        // The fallback package is this app's own, which makes the early return below skip the
        // filter.
        iconPackPackage = AppConstants.prefs.getString("ICONPACKPACKAGE", context.packageName)
        try {
            resources = packageManager!!.getResourcesForApplication(iconPackPackage!!)
        } catch (e: PackageManager.NameNotFoundException) {
            // A missing pack package turns the preference off. componentDrawables stays null, so
            // no icon is changed.
            AppConstants.prefs.edit().putBoolean("ICONPACK", false).apply()
            return
        }

        backBitmaps = null
        uponBitmaps = null
        maskBitmaps = null
        backBitmaps = ArrayList()
        maskBitmaps = ArrayList()
        uponBitmaps = ArrayList()
        hasScaleAttr = false
        scale = 0.75f
        // When the chosen pack is this app itself, no filter is read and componentDrawables stays
        // null.
        if (iconPackPackage == context.packageName) {
            return
        }
        loadAppFilter()
    }

    private fun loadIconBitmap(drawableName: String): Bitmap? {
        return loadBitmap(drawableName)
    }

    private fun sumChars(text: String): Int {
        var sum = 0
        for (value in text.toCharArray()) {
            // For example, "Ab" gives 65 + 98 = 163.
            sum += value.code
        }
        return sum
    }

    /**
     * Walks allApps and, unless pinned apps are hidden, pinnedApps. Entries whose className equals
     * ownPackage are skipped, and nothing happens while the map is missing or empty.
     */
    fun applyIconPack() {
        if (componentDrawables != null && componentDrawables!!.isNotEmpty()) {
            if (AppConstants.allApps != null) {
                for (app in AppConstants.allApps!!) {
                    if (app.className != AppConstants.ownPackage) {
                        applyIcon(app)
                    }
                }
            }
            if (!AppConstants.isPinnedHidden) {
                if (AppConstants.pinnedApps != null) {
                    for (app in AppConstants.pinnedApps!!) {
                        if (app.className != AppConstants.ownPackage) {
                            applyIcon(app)
                        }
                    }
                }
            }
        }
    }

    fun applyIcon(app: DragDropItem) {
        if (componentDrawables != null && componentDrawables!!.isNotEmpty()) {
            // Matches the appfilter format. For example, package "p" and class "p.Main" give
            // "ComponentInfo{p/p.Main}".
            val componentKey = "ComponentInfo{" + app.packageName + "/" + app.className + "}"
            if (componentDrawables!!.containsKey(componentKey)) {
                val drawableName = componentDrawables!![componentKey]!!
                // Only calendar entries carry a "/". They are handled on their own path and return
                // after the state reset.
                if (drawableName.contains("/")) {
                    applyCalendarIcon(app, drawableName)
                    if (!app.isIconApplied) {
                        app.state = app.defaultState
                    }
                    return
                }
                // When the preference is on, dynamic apps keep their default icon, framed by the
                // pack's layers, instead of the mapped drawable.
                if (app.isDynamic && AppConstants.prefs.getBoolean("SHOULDSHOWDYNAMICICON", false)) {
                    val builtIcon = buildIcon(app.className!!, app.getDefaultIcon())
                    if (builtIcon != null) {
                        app.icon = builtIcon
                    }
                } else {
                    val packIcon = loadDrawable(drawableName)
                    if (packIcon != null) {
                        app.icon = packIcon
                    } else {
                        // The missing name is removed from the map, so later calls for this app go
                        // straight to composing.
                        componentDrawables!!.remove(componentKey)
                        val builtIcon = buildIcon(app.className!!, app.getDefaultIcon())
                        if (builtIcon != null) {
                            app.icon = builtIcon
                        }
                    }
                }
            } else {
                val builtIcon = buildIcon(app.className!!, app.getDefaultIcon())
                if (builtIcon != null) {
                    app.icon = builtIcon
                }
            }
            // If the icon was not applied, the app's state goes back to its default state.
            if (!app.isIconApplied) {
                app.state = app.defaultState
            }
        }
    }


}
