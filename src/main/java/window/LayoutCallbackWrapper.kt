package window

import java.util.function.Consumer
import layout.LayoutInfo

/** Passes layout changes to [consumer]. */
class LayoutCallbackWrapper(val consumer: Consumer<LayoutInfo>)
