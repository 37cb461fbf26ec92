// Stands in for React Native's ReactMethod, which cannot run here (react-android is not served):
// it marks the methods that JavaScript may call.
package com.facebook.react.bridge

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
