/*
 * Audio playback control: load a Warning, then pause, stop or ask whether it is playing.
 */
package se.pridatra.support;

import se.pridatra.util.Warning;

public interface Playback {
   void load(Warning warning);

   void pause();

   void stop();

   boolean isPlaying();
}
