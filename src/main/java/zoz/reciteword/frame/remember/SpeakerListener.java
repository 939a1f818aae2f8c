/*
 * Four callbacks, each given the position of the item concerned.
 */
package zoz.reciteword.frame.remember;

public interface SpeakerListener {
    void onSpeakStarted(int position);
    void onSpeakStopped(int position);
    void onWordChanged(int position);
    void onWordSpoken(int position);
}
