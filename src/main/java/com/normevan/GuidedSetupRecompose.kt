/*
 * Captures one snapshot of the guided-setup screen's values and callbacks in an object of function
 * type (Composer?, Int) -> Any?, so it can be handed on where such a block is expected. Each call
 * reruns recomposeGuidedSetupScreen with that snapshot and the composer it is given.
 */
package com.normevan

import androidx.compose.runtime.Composer

/**
 * The fields hold plain values such as Boolean, String, Usage and Traffic, not state holders, so a
 * call replays what was captured at construction rather than reading current state. The changed,
 * changed1 and default Ints are forwarded exactly as captured. They are kept separate from the Int
 * supplied at call time, which follows the composer.
 */
class GuidedSetupRecompose(
  @JvmField val guided: Boolean,
  @JvmField val showOtherReady: Boolean,
  @JvmField val canGoNext: Boolean,
  @JvmField val buildAutoText: String,
  @JvmField val usage: AuthClient.Usage,
  @JvmField val busy: Boolean,
  @JvmField val traffic: WireGuardTunnel.Traffic,
  @JvmField val connectionBusyText: String,
  @JvmField val usingOtherApps: Boolean,
  @JvmField val connectionStatus: AuthClient.ConnectionStatus?,
  @JvmField val statusText: String,
  @JvmField val permissionHelpText: String,
  @JvmField val showGetPermissionButton: Boolean,
  @JvmField val recommendedServer: String,
  @JvmField val currentPasteStep: Int,
  @JvmField val onGoPrevStep: () -> Unit,
  @JvmField val onGoNextStep: () -> Unit,
  @JvmField val onGoReadyStep: () -> Unit,
  @JvmField val onGoPasteStep: () -> Unit,
  @JvmField val onRestartGuide: () -> Unit,
  @JvmField val onImport: () -> Unit,
  @JvmField val onExportDiagnostic: () -> Unit,
  @JvmField val onRefreshPermission: () -> Unit,
  @JvmField val onToggle: () -> Unit,
  @JvmField val changed: Int,
  @JvmField val changed1: Int,
  @JvmField val default: Int
) : (Composer?, Int) -> Any? {
  /**
   * Forwards every field, then the composer and its Int, to recomposeGuidedSetupScreen by position.
   * Many neighbours share a type (Boolean, String, () -> Unit), so a misordered argument would
   * still compile.
   */
  override operator fun invoke(composer: Composer?, changedFlags: Int): Any? =
      recomposeGuidedSetupScreen(guided, showOtherReady, canGoNext,
      buildAutoText, usage, busy, traffic, connectionBusyText, usingOtherApps,
      connectionStatus, statusText, permissionHelpText, showGetPermissionButton,
      recommendedServer, currentPasteStep, onGoPrevStep, onGoNextStep, onGoReadyStep,
      onGoPasteStep, onRestartGuide, onImport, onExportDiagnostic, onRefreshPermission,
      onToggle, changed, changed1, default, composer, changedFlags)
}
