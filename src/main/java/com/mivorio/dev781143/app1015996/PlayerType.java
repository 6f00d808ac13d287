/*
 * Only one constant exists, so every value of this type is STREAM.
 */
package com.mivorio.dev781143.app1015996;

/**
 * How the player gets its audio. STREAM is the default, stored by name in PodcastPreferences.
 */
public enum PlayerType {
    STREAM
}
