/*
 * Reaches Android's dalvik.system.CloseGuard through reflection, so there is no compile-time
 * dependency on that class. create looks up get, open and warnIfOpen once and sets all three to
 * null if any lookup throws. open and warnIfOpen swallow invocation errors and return null or
 * false.
 */
package net.valroza.platform

import java.lang.reflect.Method

class CloseGuard(
  private val getMethod: Method?,
  private val openMethod: Method?,
  private val warnIfOpenMethod: Method?
) {
  /** Returns an object to track explicit resource cleanup. */
  fun open(closer: String): Any? {
    // Without a get method, for example when the class was not found, no guard is made.
    if (getMethod != null) {
      try {
        val closeGuardInstance = getMethod.invoke(null)
        openMethod!!.invoke(closeGuardInstance, closer)
        return closeGuardInstance
      } catch (ignored: Exception) {
      }

    }

    return null
  }

  /** Asks the tracking object to warn if it is still open; returns true if that call succeeded. */
  fun warnIfOpen(closeGuardInstance: Any?): Boolean {
    // The null that a failed open returns leads straight to false.
    if (closeGuardInstance != null) {
      try {
        warnIfOpenMethod!!.invoke(closeGuardInstance)
        return true
      } catch (ignored: Exception) {
      }

    }

    return false
  }

  companion object {
    fun create(): CloseGuard {
      var getMethod: Method?
      var openMethod: Method?
      var warnIfOpenMethod: Method?

      try {
        val closeGuardClass = Class.forName("dalvik.system.CloseGuard")
        getMethod = closeGuardClass.getMethod("get")
        openMethod = closeGuardClass.getMethod("open", String::class.java)
        warnIfOpenMethod = closeGuardClass.getMethod("warnIfOpen")
      } catch (ignored: Exception) {
        getMethod = null
        openMethod = null
        warnIfOpenMethod = null
      }

      return CloseGuard(getMethod, openMethod, warnIfOpenMethod)
    }
  }
}
