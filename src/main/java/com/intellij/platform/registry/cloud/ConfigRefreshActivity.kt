/*
 * Project startup activity that asynchronously requests the application-level ConfigRefreshService
 * each time a project opens.
 */
package com.intellij.platform.registry.cloud

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

internal class ConfigRefreshActivity: ProjectActivity {
  init {
    if (DEBUG) {
      LOG.warn("DEBUG mode of is enabled for cloud registry")
    }
    // Throwing ExtensionNotApplicableException from the constructor drops this extension, and
    // DEBUG keeps it active even when isRefreshNeeded() is false.
    if (!DEBUG && !isRefreshNeeded()) throw ExtensionNotApplicableException.create()
  }

  override suspend fun execute(project: Project) {
    // The returned instance is discarded.
    ApplicationManager.getApplication().serviceAsync<ConfigRefreshService>()
  }
}
