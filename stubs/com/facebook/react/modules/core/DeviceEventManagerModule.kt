// Stand-in for React Native's device event module: the emitter that sends events to JS.
package com.facebook.react.modules.core

class DeviceEventManagerModule {
    interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}
