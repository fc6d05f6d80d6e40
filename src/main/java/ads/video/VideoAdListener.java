/*
 * Callback interface through which a video ad reports its display, show errors, clicks, reward,
 * closing and completed playback.
 */
package ads.video;

public interface VideoAdListener {
    void onDisplay();

    void onShowError();

    void onClick();

    void onReward();

    void onClose();

    void onComplete();
}
