/* Stand-in for Firebase ML Kit's object detector: see FirebaseVision. */
package com.google.firebase.ml.vision.objects;

public class FirebaseVisionObjectDetector {
    private final FirebaseVisionObjectDetectorOptions options;

    public FirebaseVisionObjectDetector(FirebaseVisionObjectDetectorOptions options) {
        this.options = options;
    }
}
