// Host platform stand-in.
package com.intellij.openapi.components

import com.intellij.openapi.application.Application

annotation class Service(val value: Level) {
  enum class Level { APP }
}

/**
 * Resolves synchronously here, with no suspension, unlike the platform's async service lookup.
 */
suspend inline fun <reified T : Any> Application.serviceAsync() = getService(T::class.java)
