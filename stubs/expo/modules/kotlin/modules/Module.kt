// Stand-in for the Expo modules core (host code that needs a device): a module's definition, built
// with the same DSL, through which a caller does what JavaScript does: call a function by name,
// create the module's view, set its props, receive its events, and destroy both.
package expo.modules.kotlin.modules

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KClass

abstract class Module {
  /** Handed in by the host before the definition is used. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionBuilder
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

/** Converts a JavaScript value (numbers come as Double) to the type that a function takes. */
@PublishedApi
internal fun convert(value: Any?, type: Class<*>, nullable: Boolean): Any? = when {
  value == null -> if (nullable) null else throw IllegalArgumentException("a ${type.simpleName} is required")
  type == java.lang.Integer::class.java -> (value as Number).toInt()
  type == java.lang.Long::class.java -> (value as Number).toLong()
  type == java.lang.Double::class.java -> (value as Number).toDouble()
  type.isInstance(value) -> value
  else -> throw IllegalArgumentException("${value.javaClass.simpleName} is not a ${type.simpleName}")
}

@PublishedApi
internal inline fun <reified T> List<Any?>.arg(index: Int): T =
  convert(getOrNull(index), (T::class as KClass<*>).javaObjectType, null is T) as T

class ModuleDefinitionBuilder {
  var name: String? = null
    private set
  @PublishedApi internal val functions = HashMap<String, (List<Any?>) -> Any?>()
  private var onDestroy: (() -> Unit)? = null
  var view: ViewDefinitionBuilder<*>? = null
    private set

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  inline fun <reified P0> AsyncFunction(name: String, noinline body: (P0) -> Any?) {
    functions[name] = { args -> body(args.arg(0)) }
  }

  inline fun <reified P0, reified P1, reified P2> AsyncFunction(name: String, noinline body: (P0, P1, P2) -> Any?) {
    functions[name] = { args -> body(args.arg(0), args.arg(1), args.arg(2)) }
  }

  inline fun <reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2, P3) -> Any?,
  ) {
    functions[name] = { args -> body(args.arg(0), args.arg(1), args.arg(2), args.arg(3)) }
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2, P3, P4, P5) -> Any?,
  ) {
    functions[name] = { args -> body(args.arg(0), args.arg(1), args.arg(2), args.arg(3), args.arg(4), args.arg(5)) }
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun <T : View> View(viewClass: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(viewClass).apply(block)
  }

  /**
   * Calls a function as JavaScript does: the arguments in order, a Promise as the last one where
   * the function takes one. Gives its result, or throws its error.
   */
  fun call(name: String, args: List<Any?>): Any? =
    (functions[name] ?: throw IllegalArgumentException("no function $name"))(args)

  fun destroy() {
    onDestroy?.invoke()
  }
}

class ViewDefinitionBuilder<T : View>(private val viewClass: KClass<T>) {
  @PublishedApi internal val props = HashMap<String, (T, Any?) -> Unit>()
  private val events = HashSet<String>()
  private var onViewDestroys: ((T) -> Unit)? = null

  inline fun <reified P> Prop(name: String, noinline body: (T, P) -> Unit) {
    props[name] = { view, value -> body(view, listOf(value).arg(0)) }
  }

  fun Events(vararg names: String) {
    events.addAll(names)
  }

  fun OnViewDestroys(body: (T) -> Unit) {
    onViewDestroys = body
  }

  /** Creates the view; its declared events go to onEvent with their name and body. */
  fun createView(context: Context, appContext: AppContext, onEvent: (String, Map<String, Any?>) -> Unit): T =
    viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext).also {
      (it as? ExpoView)?.eventSink = { name, body -> if (name in events) onEvent(name, body) }
    }

  fun setProp(view: View, name: String, value: Any?) {
    (props[name] ?: throw IllegalArgumentException("no prop $name"))(viewClass.java.cast(view), value)
  }

  fun destroy(view: View) {
    onViewDestroys?.invoke(viewClass.java.cast(view))
  }
}
