package app.nativead;

public interface AdInteractionListener {

    /**
     * Fires when the ad is displayed on screen.
     */
    void onDisplay();

    /**
     * Fires when the ad is clicked.
     */
    void onClick();
}
