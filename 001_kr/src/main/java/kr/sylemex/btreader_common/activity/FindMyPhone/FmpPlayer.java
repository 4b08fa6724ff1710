/*
 * Contract for a sound player that can be started, stopped and asked whether it is playing.
 */
package kr.sylemex.btreader_common.activity.FindMyPhone;

public interface FmpPlayer {
    void play();

    void stop();

    boolean isPlaying();
}
