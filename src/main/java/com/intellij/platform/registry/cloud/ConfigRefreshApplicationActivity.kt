/*
 * Launches refreshConfig() in the injected coroutine scope when the application starts. The
 * constructor throws ExtensionNotApplicableException, so the listener is not used, unless DEBUG is
 * on or isRefreshNeeded() returns true.
 */
package com.intellij.platform.registry.cloud

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConfigRefreshApplicationActivity(val coroutineScope: CoroutineScope) : AppLifecycleListener {
  init {
    if (DEBUG) {
      LOG.warn("DEBUG mode of is enabled for cloud registry")
    }
    if (!DEBUG && !isRefreshNeeded()) throw ExtensionNotApplicableException.create()
  }

  override fun appStarted() {
    // Not awaited, so appStarted returns while the refresh runs.
    coroutineScope.launch {
      refreshConfig()
    }
  }
}
