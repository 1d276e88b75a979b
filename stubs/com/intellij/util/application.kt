// Host platform stand-in.
package com.intellij.util

import com.intellij.openapi.application.ApplicationManager

val application get() = ApplicationManager.getApplication()
