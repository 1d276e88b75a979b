// Host platform stand-in.
package com.intellij.openapi.application

import java.awt.EventQueue
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

class Application(val coroutineScope: CoroutineScope) {
  var isUnitTestMode = false
  var isHeadlessEnvironment = false
  var isCommandLine = false
  private val services = mutableMapOf<Class<*>, Any>()

  @Synchronized
  fun <T : Any> getService(type: Class<T>): T = type.cast(services.getOrPut(type) {
    val constructor = type.declaredConstructors.single()
    constructor.newInstance(*arrayOf(coroutineScope).copyOf(constructor.parameterCount))
  })
}

object ApplicationManager {
  lateinit var app: Application
  fun getApplication() = app
}

private val edt = Executor(EventQueue::invokeLater).asCoroutineDispatcher()

val Dispatchers.EDT get() = edt

/**
 * Only switches to the EDT here, without taking the write lock that the platform's version holds.
 */
suspend fun <T> edtWriteAction(action: () -> T) = withContext(Dispatchers.EDT) { action() }
