// Stand-in for the app's class in androidx.appcompat.widget that routes an event to its listener; no served package has it.
package androidx.appcompat.widget

/** Holds the [listener] that an event reaches. */
class EventRouter(@JvmField val listener: Any?)
