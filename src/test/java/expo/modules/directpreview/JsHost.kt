package expo.modules.directpreview

import android.graphics.SurfaceTexture
import android.net.Network
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import com.sun.net.httpserver.HttpServer
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import io.altatix.nerves.MainActivity
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSurfaceView
import rig.RigServer
import java.net.InetAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/**
 * Plays the host's part under Robolectric, as Expo does for the app's JavaScript: starts the app,
 * gives DirectPreviewModule an AppContext on its activity, calls the module's functions and
 * mounts its views.
 */
class JsHost(private val onStatus: (DirectPreviewView, Map<String, Any?>) -> Unit = { _, _ -> }) {
  val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  val appContext = AppContext(activity.applicationContext, activity)
  val module = DirectPreviewModule().also { it.appContext = appContext }
  val definition = module.definition()

  fun call(name: String, vararg args: Any?): Any? = definition.call(name, args.toList())

  /** Calls a function that takes a Promise; gives what it resolves with, or throws its rejection. */
  fun callWithPromise(name: String, vararg args: Any?): Any? {
    val promise = JsPromise()
    definition.call(name, args.toList() + promise)
    return promise.await()
  }

  /** Mounts a view on the activity with these props and hands it a valid Surface. */
  fun mount(vararg props: Pair<String, Any?>): Mounted {
    val statuses = CopyOnWriteArrayList<Map<String, Any?>>()
    lateinit var view: DirectPreviewView
    view = definition.view!!.createView(activity, appContext) { _, body -> statuses.add(body); onStatus(view, body) } as DirectPreviewView
    activity.addContentView(view, ViewGroup.LayoutParams(2400, 1080))
    props.forEach { (name, value) -> definition.view!!.setProp(view, name, value) }
    // The display's part: the surface comes up.
    val holder = (view.getChildAt(0) as SurfaceView).holder as ShadowDisplaySurfaceView.DisplayHolder
    holder.callbacks.forEach { it.surfaceCreated(holder) }
    return Mounted(view, statuses)
  }

  fun unmount(mounted: Mounted) = definition.view!!.destroy(mounted.view)

  class Mounted(val view: DirectPreviewView, val statuses: MutableList<Map<String, Any?>>) {
    fun states() = statuses.map { it["state"] }
  }
}

/** A test against the stand-in rig on a free port, with the app started. */
abstract class RigTest {
  protected val rig: HttpServer = RigServer.start(0)
  protected val base = "http://127.0.0.1:${rig.address.port}"
  protected val host = JsHost()

  @After
  fun stopRig() = rig.stop(0)
}

class JsPromise : Promise {
  private val settled = CompletableFuture<Any?>()

  override fun resolve(value: Any?) {
    settled.complete(value)
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    settled.completeExceptionally(Exception(message, cause))
  }

  fun await(): Any? = try {
    settled.get(20, TimeUnit.SECONDS)
  } catch (e: ExecutionException) {
    throw e.cause!!
  }
}

/** Waits up to `seconds` for the condition, running the main looper's posts meanwhile. */
fun eventually(seconds: Int = 10, condition: () -> Boolean) {
  val end = System.currentTimeMillis() + seconds * 1000L
  while (!condition()) {
    check(System.currentTimeMillis() < end) { "not reached within $seconds s" }
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(50)
  }
}

/** Robolectric's SurfaceView holder has no Surface; this one holds a valid one, as a display gives. */
@Implements(SurfaceView::class)
class ShadowDisplaySurfaceView : ShadowSurfaceView() {
  private val display = DisplayHolder()

  @Implementation
  override fun getHolder(): SurfaceHolder = display

  class DisplayHolder : FakeSurfaceHolder() {
    private val display by lazy { Surface(SurfaceTexture(0)) }

    override fun getSurface(): Surface = display
  }
}

/** Lets Network.openConnection resolve host names as the JVM does; Robolectric's cannot. */
@Implements(Network::class)
class ShadowResolvingNetwork : ShadowNetwork() {
  @Implementation
  fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
