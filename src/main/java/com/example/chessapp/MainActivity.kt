/*
 * Binds the profile and friends stores, starts sync over the game connection in this activity's
 * lifecycle scope, then shows the Account screen, whose back action closes the activity.
 */
package com.example.chessapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.sync.SyncCoordinator
import com.example.chessapp.ui.screens.AccountScreen
import com.example.chessapp.viewmodel.GameViewModel

class MainActivity : ComponentActivity() {
    private val gameViewModel: GameViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These run first because the stores' lateinit preferences throw if they are read before
        // init.
        ProfileStore.init(applicationContext)
        FriendsStore.init(applicationContext)
        SyncCoordinator(applicationContext, gameViewModel, lifecycleScope).start()
        setContent { AccountScreen(onBack = { finish() }) }
    }
}
