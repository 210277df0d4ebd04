package app.dragdrop

/** A phone entry of a contact found by name; source is the app that found it. */
class ContactEntry {
    var name: String? = null
    var number: String? = null
    var source: String? = null
}
