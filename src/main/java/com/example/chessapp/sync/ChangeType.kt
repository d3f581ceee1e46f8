package com.example.chessapp.sync

/**
 * Тип изменения в журнале.
 */
enum class ChangeType {
    /**
     * Stored and hashed by name, so renaming a constant breaks existing changes.
     */
    PROFILE_CHANGED,
    AVATAR_CHANGED,
    FRIEND_ADDED,
    PRESENCE,
    GAME_INVITE,
    CHAT_MESSAGE,
    DELIVERY_ACK
}
