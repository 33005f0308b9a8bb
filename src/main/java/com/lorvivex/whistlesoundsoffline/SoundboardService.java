package com.lorvivex.whistlesoundsoffline;

/**
 * The playback service that the sound pages bind to (action soundboard.action.START); it plays
 * as AudioService does.
 */
public class SoundboardService extends AudioService {
}
