// Stand-in for React Native's native-module annotation.
package com.facebook.react.module.annotations

annotation class ReactModule(val name: String)
