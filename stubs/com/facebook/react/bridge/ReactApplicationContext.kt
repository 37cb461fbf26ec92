// Stands in for React Native's ReactApplicationContext, which cannot run here (react-android is
// not served): it wraps the application context.
package com.facebook.react.bridge

import android.content.Context

class ReactApplicationContext(context: Context) : ReactContext(context.applicationContext)
