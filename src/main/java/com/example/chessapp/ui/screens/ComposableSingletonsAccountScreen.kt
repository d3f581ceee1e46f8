package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.chessapp.R

/**
 * Row-scoped label lambdas held as single instances, so every caller passes the same object
 * instead of building a new lambda on each recomposition.
 */
internal object ComposableSingletonsAccountScreen {
  val `lambda_1`: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text(stringResource(R.string.account_reset_avatar), color = Color.White)
  }

  val `lambda_2`: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text(stringResource(R.string.account_choose_level), color = Color.White)
  }

  val `lambda_3`: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text(stringResource(R.string.account_copy_fingerprint), color = Color.White)
  }

  /**
   * This is the only label here not drawn in white; the colour is fully opaque.
   */
  val `lambda_4`: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text(stringResource(R.string.account_forget_keys), color = Color(0xFFFF9B9B))
  }

  val `lambda_5`: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text(stringResource(R.string.account_confirm), color = Color.White)
  }

  val `lambda_6`: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text(stringResource(R.string.account_cancel), color = Color.White)
  }
}
