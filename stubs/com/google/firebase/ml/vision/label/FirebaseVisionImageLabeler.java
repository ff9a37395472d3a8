/*
 * Stand-in for Firebase ML Kit's on-device image labeler: see FirebaseVision. It has no model;
 * its labels are the names of the picture's main colours, read from the bitmap's pixels, each
 * with its share of the picture as confidence, largest first. A picture it can't read gets none.
 */
package com.google.firebase.ml.vision.label;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseVisionImageLabeler {
    /** A colour needs this share of the picture to be a label. */
    private static final float MIN_SHARE = 0.1f;

    public Task<List<FirebaseVisionImageLabel>> processImage(FirebaseVisionImage image) {
        List<FirebaseVisionImageLabel> labels = new ArrayList<>();
        Bitmap bitmap = image.getBitmap();
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return Tasks.forResult(labels);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (int pixel : pixels) {
            if (Color.alpha(pixel) > 0) {
                counts.merge(colourName(pixel), 1, Integer::sum);
            }
        }
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            float share = count.getValue() / (float) pixels.length;
            if (share >= MIN_SHARE) {
                labels.add(new FirebaseVisionImageLabel(count.getKey(), share));
            }
        }
        labels.sort((a, b) -> Float.compare(b.confidence, a.confidence));
        return Tasks.forResult(labels);
    }

    private static String colourName(int pixel) {
        float[] hsv = new float[3];
        Color.RGBToHSV(Color.red(pixel), Color.green(pixel), Color.blue(pixel), hsv);
        if (hsv[2] < 0.2f) {
            return "black";
        }
        if (hsv[1] < 0.2f) {
            return hsv[2] > 0.8f ? "white" : "gray";
        }
        float hue = hsv[0];
        if (hue < 20 || hue >= 330) {
            return "red";
        } else if (hue < 45) {
            return "orange";
        } else if (hue < 70) {
            return "yellow";
        } else if (hue < 170) {
            return "green";
        } else if (hue < 260) {
            return "blue";
        }
        return "purple";
    }
}
