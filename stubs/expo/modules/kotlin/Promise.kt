// Stand-in for Expo's Promise (host code): the JavaScript promise that a function settles.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
