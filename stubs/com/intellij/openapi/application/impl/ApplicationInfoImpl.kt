// Host platform stand-in.
package com.intellij.openapi.application.impl

import com.intellij.openapi.util.BuildNumber

object ApplicationInfoImpl {
  /**
   * Taken from a system property here, not from the product's application info as in the platform.
   */
  val build = BuildNumber.fromString(System.getProperty("host.build", "1.0"))!!
  fun getShadowInstanceImpl() = this
}
