package com.briterex.myet8;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;

/**
 * The host's audio track, taking 16-bit samples too: Robolectric's own track drops them, so a
 * static track never becomes playable. Keeps the last samples written.
 */
@Implements(AudioTrack.class)
public class ShadowStaticAudioTrack extends ShadowAudioTrack {
    static volatile short[] lastWritten = new short[0];

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        lastWritten = Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts);
        return sizeInShorts;
    }
}
