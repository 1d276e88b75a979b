/*
 * Holds the shared debug flag and logger for config refresh, a suspend entry point that obtains
 * ConfigRefreshService, and the check for whether refresh applies.
 */
@file:JvmName("ConfigRefreshActivityKt")

package com.intellij.platform.registry.cloud

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.idea.AppMode
import com.intellij.internal.DebugAttachDetector
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.managedRegistry
import com.intellij.util.application

/**
 * True only when the JVM system property is set to "true", ignoring case.
 */
internal val DEBUG = java.lang.Boolean.getBoolean("ide.registry.refresh.debug")

internal val LOG = Logger.getInstance(ConfigRefreshActivity::class.java)

internal suspend fun refreshConfig() {
  // The returned instance is discarded, so obtaining the service is the call's only effect.
  application.serviceAsync<ConfigRefreshService>()
}

/**
 * Any dev or source run, test, headless or command-line mode, attached debugger, or non-null
 * managedRegistry makes this false.
 */
internal fun isRefreshNeeded(): Boolean = !AppMode.isRunningFromDevBuild() &&
                                         !PluginManagerCore.isRunningFromSources() &&
                                         !application.isUnitTestMode &&
                                         !application.isHeadlessEnvironment &&
                                         !application.isCommandLine &&
                                         !DebugAttachDetector.isAttached() &&
                                         managedRegistry == null
