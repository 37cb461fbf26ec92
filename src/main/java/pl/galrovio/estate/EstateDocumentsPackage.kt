/*
 * Registers this module and EstatePhotosModule as the package's native modules, each built with
 * the same application context, and supplies no view managers.
 */
package pl.galrovio.estate

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class EstateDocumentsPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(EstateDocumentsModule(context), EstatePhotosModule(context))
  override fun createViewManagers(context: ReactApplicationContext) = emptyList<ViewManager<*, *>>()
}
