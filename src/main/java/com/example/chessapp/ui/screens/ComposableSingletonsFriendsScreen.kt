/*
 * Shared RowScope label lambdas for the friends screen's battery-gate and mesh-join buttons, each
 * showing a localized string in white. They are held once in an object, so they are reused rather
 * than rebuilt on each recomposition.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.chessapp.R

internal object ComposableSingletonsFriendsScreen {
  /**
   * This is the only label in this object with the titleMedium style; the others use the
   * surrounding text style.
   */
  val batteryGateOpenLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.battery_gate_open), color = Color.White, style = MaterialTheme.typography.titleMedium)
  }

  val batteryGateRecheckLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.battery_gate_recheck), color = Color.White)
  }

  val meshJoinGameLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.mesh_join_game), color = Color.White)
  }
}
