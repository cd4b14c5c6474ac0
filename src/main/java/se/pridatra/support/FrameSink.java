/*
 * Plays a byte buffer of given length for a SpeechItem and reports playback.
 */
package se.pridatra.support;

import se.pridatra.speech.SpeechItem;

public interface FrameSink {
   void play(byte[] data, int length, SpeechItem item);

   boolean isPlaying();
}
