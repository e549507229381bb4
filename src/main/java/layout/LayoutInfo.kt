package layout

/** The features of a window's layout. */
class LayoutInfo(val features: List<Any>)
