// Stand-in for Expo's MapEventDispatcher (host code): a view's event, named after the property
// that holds it, sent with a map body.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class MapEventDispatcher {
  operator fun getValue(view: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
    { body -> view.eventSink?.invoke(property.name, body) }
}
