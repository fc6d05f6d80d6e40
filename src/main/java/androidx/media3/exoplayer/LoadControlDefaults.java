/*
 * Static bridges between LoadControl's overloads. The variants that carry a Timeline and a
 * MediaPeriodId forward to the shorter ones and drop those two, while the deprecated short
 * variants forward to the long ones with empty placeholders. Each method takes its target
 * LoadControl as the first argument and returns what that call returns. No state is kept, so the
 * methods can be called from any thread the LoadControl itself allows.
 */
package androidx.media3.exoplayer;

import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;

/**
 * Final, with only static members and no fields.
 */
public final class LoadControlDefaults {
  /**
   * Forwards to the three-argument onTracksSelected; timeline and mediaPeriodId are accepted but
   * never passed on.
   */
  public static void onTracksSelected(
      LoadControl loadControl,
      Timeline timeline,
      MediaPeriodId mediaPeriodId,
      Renderer[] renderers,
      TrackGroupArray trackGroups,
      ExoTrackSelection[] trackSelections) {
    // The renderers, track groups and selections reach the receiver unchanged and in the same
    // order.
    loadControl.onTracksSelected(renderers, trackGroups, trackSelections);
  }

  /**
   * Forwards to the four-argument shouldStartPlayback, dropping timeline and mediaPeriodId.
   */
  public static boolean shouldStartPlayback(
      LoadControl loadControl,
      Timeline timeline,
      MediaPeriodId mediaPeriodId,
      long bufferedDurationUs,
      float playbackSpeed,
      boolean rebuffering,
      long targetLiveOffsetUs) {
    // bufferedDurationUs and targetLiveOffsetUs are passed through untouched, so their unit stays
    // whatever the caller used.
    return loadControl.shouldStartPlayback(
        bufferedDurationUs, playbackSpeed, rebuffering, targetLiveOffsetUs);
  }

  /**
   * Fills in Timeline.EMPTY and LoadControl.EMPTY_MEDIA_PERIOD_ID when the caller has no period
   * context.
   */
  @Deprecated
  public static void onTracksSelected(
      LoadControl loadControl,
      Renderer[] renderers,
      TrackGroupArray trackGroups,
      ExoTrackSelection[] trackSelections) {
    // The two placeholders take the timeline and period slots, ahead of the track data in the long
    // overload's argument order.
    loadControl.onTracksSelected(Timeline.EMPTY, LoadControl.EMPTY_MEDIA_PERIOD_ID, renderers, trackGroups,
        trackSelections);
  }

  /**
   * Same as the overload above, with empty timeline and period placeholders.
   */
  @Deprecated
  public static boolean shouldStartPlayback(
      LoadControl loadControl,
      long bufferedDurationUs,
      float playbackSpeed,
      boolean rebuffering,
      long targetLiveOffsetUs) {
    // The placeholders go first, and the four playback values follow in their original order.
    return loadControl.shouldStartPlayback(Timeline.EMPTY, LoadControl.EMPTY_MEDIA_PERIOD_ID,
        bufferedDurationUs, playbackSpeed, rebuffering, targetLiveOffsetUs);
  }
}
