package app.dragdrop

import g.app.gl.al.cache.CachedInfo

/** Drops the cached icons and labels of a package or a folder that is gone or changed. */
object CacheCleaner {

    fun clear(packageName: String) {
        CachedInfo.remove(packageName)
    }
}
