/*
 * Stateless helpers: one orders the capture size and frame-rate pairs to try, the other picks the
 * best AVC profile an encoder lists.
 */
package com.calvenex.camera;

import android.media.MediaCodecInfo.CodecProfileLevel;

import java.util.ArrayList;
import java.util.List;

/** Capture and encoder profile choices for CameraStream. */
final class CaptureProfiles {
    private CaptureProfiles() { }

    /**
     * The {side, fps} pairs to try in turn: the wanted pair, then the lower pairs of 1080/720 ×
     * 60/30 with frame rate lowered before resolution. A remembered pair among them goes first.
     * Example: 1080/60 remembered 720/60 → 720/60, 1080/60, 1080/30, 720/30.
     */
    static int[][] remembered(int shortSide, int fps, int rememberedSide, int rememberedFps) {
        // The wanted pair is always present and never repeated.
        List<int[]> choices = new ArrayList<>();
        choices.add(new int[]{shortSide, fps});
        for (int side : new int[]{1080, 720}) {
            for (int rate : new int[]{60, 30}) {
                // Only pairs no larger than the wanted one on both side and rate are added; e.g.
                // 1080/60 gives 1080/60, 1080/30, 720/60, 720/30, and 720/30 gives just 720/30.
                if (side <= shortSide && rate <= fps && (side != shortSide || rate != fps))
                    choices.add(new int[]{side, rate});
            }
        }
        // A remembered pair not in the list is ignored, one already first stays put, and moving it
        // keeps the others in their order.
        for (int index = 0; index < choices.size(); index++) {
            if (choices.get(index)[0] == rememberedSide && choices.get(index)[1] == rememberedFps) {
                choices.add(0, choices.remove(index));
                break;
            }
        }
        return choices.toArray(new int[0][]);
    }

    /** High, else Main, else Baseline from an encoder's AVC profiles; 0 when none of them. */
    static int avcProfile(int[] profiles) {
        // Stays 0 for an empty array or when none of Baseline, Main or High appears.
        int best = 0;
        for (int profile : profiles) {
            // High returns at once; Main replaces Baseline wherever it appears, and Baseline is
            // taken only while nothing better was seen, so array order doesn't matter.
            if (profile == CodecProfileLevel.AVCProfileHigh) return profile;
            if (profile == CodecProfileLevel.AVCProfileMain) best = profile;
            else if (profile == CodecProfileLevel.AVCProfileBaseline && best == 0) best = profile;
        }
        return best;
    }
}
