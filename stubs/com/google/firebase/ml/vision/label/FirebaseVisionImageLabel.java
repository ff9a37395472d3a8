/* Stand-in for Firebase ML Kit's image label: see FirebaseVisionImageLabeler. */
package com.google.firebase.ml.vision.label;

public class FirebaseVisionImageLabel {
    private final String text;
    final float confidence;

    FirebaseVisionImageLabel(String text, float confidence) {
        this.text = text;
        this.confidence = confidence;
    }

    public String getText() {
        return text;
    }
}
