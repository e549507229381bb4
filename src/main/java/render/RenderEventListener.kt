package render

/** Told of a renderer's events. */
interface RenderEventListener
