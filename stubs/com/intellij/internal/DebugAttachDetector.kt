// Host platform stand-in.
package com.intellij.internal

object DebugAttachDetector {
  fun isAttached() = java.lang.management.ManagementFactory.getRuntimeMXBean().inputArguments.any { "jdwp" in it }
}
