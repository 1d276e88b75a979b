// Host platform stand-in.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger(private val log: java.util.logging.Logger) {
  fun debug(message: String, e: Throwable? = null) = log.log(Level.FINE, message, e)
  fun info(message: String) = log.info(message)
  fun warn(message: String, e: Throwable? = null) = log.log(Level.WARNING, message, e)

  /**
   * Names the logger by the bare class name, without IntelliJ's "#" prefix.
   */
  companion object { fun getInstance(type: Class<*>) = Logger(java.util.logging.Logger.getLogger(type.name)) }
}
