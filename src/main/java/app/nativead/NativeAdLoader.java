/*
 * Parses a native ad from a JSON markup string, exposes its title, image and data assets, and
 * wires impression and click tracking to views. load turns the "native" object into a NativeAdUnit
 * and collects the assets, the click URL and the tracker URLs. It reports success only if a title,
 * an image, a click URL and at least one impression-side tracker are present. Call registerViews
 * after onAdLoad: the first attach of a shown ad view fires onDisplay and the impression trackers
 * once, and clicks open the click URL and fire the click trackers. Tracker requests go through a
 * shared Volley queue, and their responses are ignored.
 */
package app.nativead;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.adv.ortb.nativead.response.NativeAdUnit;
import com.adv.ortb.nativead.response.NativeAsset;
import com.adv.ortb.nativead.response.NativeAssetData;
import com.adv.ortb.nativead.response.NativeAssetImage;
import com.adv.ortb.nativead.response.NativeAssetTitle;
import com.adv.ortb.nativead.response.NativeEventTracker;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleySingleton;
import com.android.volley.toolbox.StringRequest;
import com.common.common.UserApp;
import com.jh.utils.JsonUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class NativeAdLoader {

    private Context context;
    private AdInteractionListener listener;
    /**
     * Impression URLs gathered from imptrackers, jstracker and event trackers; being a Set, a URL
     * listed twice is requested only once per firing.
     */
    private Set<String> trackingUrls = new HashSet<>();
    /**
     * A List, so a click tracker URL listed twice is requested twice.
     */
    private List<String> clickTrackers = new ArrayList<>();
    /**
     * Cleared on the first qualifying attach, so impression tracking fires at most once per
     * loader.
     */
    private boolean impressionPending = true;
    
    private String adMarkup;
    private NativeAdUnit adUnit;
    private NativeAssetTitle title;
    private NativeAssetImage image;
    private NativeAssetData data;
    private NativeAssetData extraData;
    private String clickUrl;
    private VolleySingleton requestQueue;


    /**
     * Only stores the markup and obtains the queue from the app-wide context; nothing is parsed
     * until load.
     */
    public NativeAdLoader(String adMarkup, Context context) {
        this.adMarkup = adMarkup;
        this.context = context;
        requestQueue = VolleySingleton.getInstance(UserApp.curApp());
    }

    public void setInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * Dereferences the image asset directly, so call it only after onAdLoad, which guarantees that
     * an asset with id 203 was parsed.
     */
    public String getImageUrl() {
        return this.image.getUrl();
    }

    /**
     * Falls back to an empty string when asset 412 was absent, because data assets are optional.
     */
    public String getDataValue() {
        return this.data != null ? this.data.getValue() : "";
    }

    public String getExtraValue() {
        return this.extraData != null ? this.extraData.getValue() : "";
    }

    public String getTitleText() {
        return this.title.getText();
    }

    // 1 fires the click trackers, 2 fires the impression trackers
    private void fireTrackers(int type) {
        if (type == 1) {
            for (String tracker : clickTrackers) {
                sendRequest(tracker);
            }
            return;
        }

        // Any type other than 1 or 2 sends nothing.
        if (type == 2) {
            for (String tracker : trackingUrls) {
                sendRequest(tracker);
            }
        }
    }

    private void sendRequest(String url) {
        // Null or empty URLs are skipped, for example an event tracker that has no url.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // A string request whose success and error callbacks discard the result, so tracking gives
        // no feedback to this class.
        StringRequest stringRequest = new StringRequest(
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String obj) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            @Override
            public String getBizName() {
                return "";
            }
        };

        // If the singleton yielded no queue, the request is dropped.
        if (requestQueue != null) {
            requestQueue.addToRequestQueue(stringRequest);
        }
    }

    public void registerViews(List<View> clickableViews, final View adView) {
        // The listener is added, not replaced, so calling registerViews twice attaches two
        // listeners; impressionPending still limits onDisplay to once.
        adView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(@NonNull View v) {
                // A view that is attached while not yet shown, or attached before a listener is
                // set, records nothing on that attach and leaves impressionPending true.
                if (adView.isShown() && listener != null && impressionPending) {
                    impressionPending = false;
                    listener.onDisplay();
                    fireTrackers(2);
                }
            }

            @Override
            public void onViewDetachedFromWindow(@NonNull View v) {
            }
        });
        
        // Replaces any existing click listener on each view; all the views share handleClick.
        for (View clickableView : clickableViews) {
            clickableView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleClick();
                }
            });
        }
    }

    private void handleClick() {
        // Without a click URL or a context, a click is ignored entirely, including the trackers
        // and onClick.
        if (TextUtils.isEmpty(clickUrl) || context == null) {
            return;
        }

        Uri clickUri = Uri.parse(clickUrl);

        try {
            // Trackers and onClick run only after startActivity returns; if it throws, for example
            // when no activity handles the URI, the exception is swallowed and neither runs.
            Intent intent = new Intent(Intent.ACTION_VIEW, clickUri);
            context.startActivity(intent);
            fireTrackers(1);
            if (listener != null) {
                listener.onClick();
            }
        } catch (Exception ignored) {
        }
    }

    // Asset ids: 100 title, 203 image, 412 and 402 data assets
    private void parseAssets(List<NativeAsset> nativeAssets) {
        // A later asset with the same id overwrites an earlier one, and ids not listed are
        // ignored.
        for (NativeAsset nativeAsset : nativeAssets) {
            int assetId = nativeAsset.getId();
            if (assetId == 100) {
                title = nativeAsset.getTitle();
            } else if (assetId == 203) {
                image = nativeAsset.getImg();
            } else if (assetId == 412) {
                data = nativeAsset.getData();
            } else if (assetId == 402) {
                extraData = nativeAsset.getData();
            }
        }
    }

    private void parseAdUnit() {
        // Each part of the unit is optional; a null list is skipped rather than failing the load.
        if (adUnit.getAssets() != null) {
            parseAssets(adUnit.getAssets());
        }

        if (adUnit.getLink() != null) {
            // clickUrl can still end up null or empty here, which hasRequiredAssets rejects.
            clickUrl = adUnit.getLink().getUrl();

            if (adUnit.getLink().getClicktrackers() != null) {
                clickTrackers.addAll(adUnit.getLink().getClicktrackers());
            }
        }

        if (adUnit.getImptrackers() != null) {
            trackingUrls.addAll(adUnit.getImptrackers());
        }

        if (adUnit.getJstracker() != null) {
            trackingUrls.add(adUnit.getJstracker());
        }

        List<NativeEventTracker> eventTrackers = adUnit.getEventtrackers();
        if (eventTrackers != null) {
            for (NativeEventTracker tracker : eventTrackers) {
                trackingUrls.add(tracker.getUrl());
            }
        }
    }

    private boolean hasRequiredAssets() {
        // The title and image are mandatory; the 412 and 402 data assets are optional.
        if (this.title == null || this.image == null) {
            return false;
        }

        if (TextUtils.isEmpty(clickUrl)) {
            return false;
        }

        // At least one impression-side URL is needed; click trackers do not count toward this.
        return this.trackingUrls.size() != 0;
    }

    /**
     * parseAdUnit only adds to the tracker collections, so calling load again keeps the trackers
     * from earlier loads.
     */
    private void finishLoad(AdLoadListener adLoadListener) {
        if (this.adUnit != null) {
            parseAdUnit();

            if (hasRequiredAssets()) {
                adLoadListener.onAdLoad();
            } else {
                adLoadListener.onAdFail();
            }
        } else {
            adLoadListener.onAdFail();
        }
    }

    public void load(final AdLoadListener adLoadListener) {
        // Null or empty markup fails at once without parsing.
        if (TextUtils.isEmpty(adMarkup)) {
            adLoadListener.onAdFail();
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(adMarkup);
            // The markup must be a JSON object holding a "native" object; otherwise getJSONObject
            // throws, and the catch turns that into onAdFail.
            JSONObject nativeJsonObject = jsonObject.getJSONObject("native");
            adUnit = JsonUtils.fromJson(nativeJsonObject.toString(), NativeAdUnit.class);

            finishLoad(adLoadListener);
        } catch (Exception ignored) {
            adLoadListener.onAdFail();
        }
    }
}
