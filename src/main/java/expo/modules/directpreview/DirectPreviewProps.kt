package expo.modules.directpreview

// The View block's props, handed on to the view.

fun setToken(view: DirectPreviewView, value: String?) = view.setToken(value)

/** An absent fill is false: the whole frame shows. */
fun setFill(view: DirectPreviewView, value: Boolean?) = view.setFill(value ?: false)

fun setStreamUrl(view: DirectPreviewView, value: String?) = view.setStreamUrl(value)

fun clearView(view: DirectPreviewView) = view.stop()
