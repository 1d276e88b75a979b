// Host platform stand-in.
package com.intellij.openapi.project

interface Project
