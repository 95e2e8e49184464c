/*
 * Names three kinds of media: photo, audio and video.
 */
package com.drariro.client.service.statistic;

public enum DrariRoMediaType {
    Photo,
    Audio,
    Video,
}
