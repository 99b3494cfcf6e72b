/*
 * Stand-in for the Cocos2d-x engine's audio focus manager: takes and abandons music focus.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.media.AudioManager;

public class Cocos2dxAudioFocusManager {
    /**
     * This stub ignores focus changes; the engine's listener forwards them to native code.
     */
    private static final AudioManager.OnAudioFocusChangeListener sListener = focusChange -> { };

    public static boolean registerAudioFocusListener(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am.requestAudioFocus(sListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public static void unregisterAudioFocusListener(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(sListener);
    }
}
