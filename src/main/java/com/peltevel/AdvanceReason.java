package com.peltevel;

// Why the playlist moves on: a user's command, or a track that ended by itself
enum AdvanceReason {
    MANUAL, COMPLETED
}
