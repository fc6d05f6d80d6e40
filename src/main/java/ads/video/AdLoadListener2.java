/*
 * Two-method callback interface reporting whether an ad load succeeded or failed.
 */
package ads.video;

public interface AdLoadListener2 {
    void onAdLoad();

    void onAdFail();
}
