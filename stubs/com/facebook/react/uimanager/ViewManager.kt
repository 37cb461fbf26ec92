// Stands in for React Native's ViewManager, which cannot run here (react-android is not served and
// there is no renderer).
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
