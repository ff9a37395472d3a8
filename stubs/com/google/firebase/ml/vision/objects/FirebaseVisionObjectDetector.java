/* Stand-in for Firebase ML Kit's object detector: see FirebaseVision. */
package com.google.firebase.ml.vision.objects;

import java.io.Closeable;
import java.io.IOException;

public class FirebaseVisionObjectDetector implements Closeable {
    private final FirebaseVisionObjectDetectorOptions options;

    public FirebaseVisionObjectDetector(FirebaseVisionObjectDetectorOptions options) {
        this.options = options;
    }

    @Override
    public void close() throws IOException {
    }
}
