// Stand-in for the host start.
package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import java.lang.reflect.InvocationTargetException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking

object AppMode {
  /**
   * Fixed at false, whereas the platform reports true for development builds.
   */
  fun isRunningFromDevBuild() = false
}

fun main(): Unit = runBlocking {
  val app = Application(this).also { ApplicationManager.app = it }
  fun extensions(tag: String, attr: String) = PluginManagerCore.buildPluginIdMap().values.filter { it.isEnabled }.flatMap { it.all(tag, attr) }.mapNotNull {
    try {
      app.getService(Class.forName(it))
    }
    catch (e: InvocationTargetException) {
      if (e.cause !is ExtensionNotApplicableException) throw e
      null
    }
  }
  extensions("listener", "class").forEach { (it as AppLifecycleListener).appStarted() }
  extensions("postStartupActivity", "implementation").forEach { (it as ProjectActivity).execute(object : Project {}) }
  awaitCancellation()
}
