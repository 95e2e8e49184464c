/*
 * Tags the player-state callbacks of AirKanClientListener with the player they concern, video or
 * photo.
 */
package com.drariro.airkan.protocol;

/**
 * Which player an AirKan event is about.
 */
public enum AirKanEventCategory {
    Video, Photo
}
