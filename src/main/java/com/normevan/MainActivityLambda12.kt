package com.normevan

import androidx.compose.runtime.Composer

/**
 * Holds a fixed copy of screen values and callbacks so the screen can be invoked again with the
 * same arguments. Fields never change after construction, so any new value needs a new instance.
 */
class MainActivityLambda12(
  @JvmField val `$guided`: Boolean,
  @JvmField val `$showOtherReady`: Boolean,
  @JvmField val `$canGoNext`: Boolean,
  @JvmField val `$buildAutoText`: String,
  @JvmField val `$usage`: AuthClient.Usage,
  @JvmField val `$busy`: Boolean,
  @JvmField val `$traffic`: WireGuardTunnel.Traffic,
  @JvmField val `$connectionBusyText`: String,
  @JvmField val `$usingOtherApps`: Boolean,
  @JvmField val `$connectionStatus`: AuthClient.ConnectionStatus?,
  @JvmField val `$statusText`: String,
  @JvmField val `$permissionHelpText`: String,
  @JvmField val `$showGetPermissionButton`: Boolean,
  @JvmField val `$recommendedServer`: String,
  @JvmField val `$currentPasteStep`: Int,
  @JvmField val `$onGoPrevStep`: Function0<Unit>,
  @JvmField val `$onGoNextStep`: Function0<Unit>,
  @JvmField val `$onGoReadyStep`: Function0<Unit>,
  @JvmField val `$onGoPasteStep`: Function0<Unit>,
  @JvmField val `$onRestartGuide`: Function0<Unit>,
  @JvmField val `$onImport`: Function0<Unit>,
  @JvmField val `$onExportDiagnostic`: Function0<Unit>,
  @JvmField val `$onRefreshPermission`: Function0<Unit>,
  @JvmField val `$onToggle`: Function0<Unit>,
  @JvmField val `$$changed`: Int,
  @JvmField val `$$changed1`: Int,
  @JvmField val `$default`: Int
) : Function2<Composer?, Int, Any?> {
  /**
   * Forwards every field, then the composer and its Int, to screenRecomposeLambda by position.
   * Many neighbours share a type (Boolean, String, Function0), so a misordered argument would
   * still compile.
   */
  public override operator fun invoke(`$composer`: Composer?, `$changed`: Int): Any? =
      screenRecomposeLambda(`$guided`, `$showOtherReady`, `$canGoNext`,
      `$buildAutoText`, `$usage`, `$busy`, `$traffic`, `$connectionBusyText`, `$usingOtherApps`,
      `$connectionStatus`, `$statusText`, `$permissionHelpText`, `$showGetPermissionButton`,
      `$recommendedServer`, `$currentPasteStep`, `$onGoPrevStep`, `$onGoNextStep`, `$onGoReadyStep`,
      `$onGoPasteStep`, `$onRestartGuide`, `$onImport`, `$onExportDiagnostic`, `$onRefreshPermission`,
      `$onToggle`, this.`$$changed`, this.`$$changed1`, this.`$default`, `$composer`, `$changed`)
}
