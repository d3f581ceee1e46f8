/*
 * Shared button labels for the account screen, each a lambda that shows a localized string
 * resource in a Text. They are typed as RowScope extensions, so they fit content slots typed
 * RowScope.() -> Unit, such as Material button content. Since they are vals in an object, each
 * lambda is created once and reused on every recomposition.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.chessapp.R

internal object ComposableSingletonsAccountScreen {
  val resetAvatarLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.account_reset_avatar), color = Color.White)
  }

  val chooseLevelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.account_choose_level), color = Color.White)
  }

  val copyFingerprintLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.account_copy_fingerprint), color = Color.White)
  }

  /**
   * Unlike the other labels here, this one uses a light red tint instead of white, which sets the
   * key-forgetting action apart.
   */
  val forgetKeysLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.account_forget_keys), color = Color(0xFFFF9B9B))
  }

  val confirmLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.account_confirm), color = Color.White)
  }

  val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.account_cancel), color = Color.White)
  }
}
