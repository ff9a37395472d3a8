/* Stand-in for Firebase ML Kit's image label: see FirebaseVision. */
package com.google.firebase.ml.vision.label;

public class FirebaseVisionImageLabel {
    private final String text;

    FirebaseVisionImageLabel(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
