// Stand-in for androidx.appcompat.widget.z_2, a class of no served package: it holds only the listener B that the tasks read.
package androidx.appcompat.widget

/** Holds the listener [B] that an event reaches. */
class z_2(@JvmField val B: Any?)
