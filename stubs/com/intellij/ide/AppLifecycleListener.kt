// Host platform stand-in.
package com.intellij.ide

import java.util.concurrent.CompletableFuture

interface AppLifecycleListener {
  fun appStarted()
}

object RegionUrlMapper {
  /**
   * Always returns the URL unmapped, whereas the platform mapper may rewrite it for the user's
   * region.
   */
  fun tryMapUrl(url: String) = CompletableFuture.completedFuture(url)
}
