package app.nativead;

public interface AdLoadListener {

    /**
     * Called when the native ad successfully loads.
     */
    void onAdLoad();

    /**
     * Called when the native ad fails to load.
     */
    void onAdFail();
}
