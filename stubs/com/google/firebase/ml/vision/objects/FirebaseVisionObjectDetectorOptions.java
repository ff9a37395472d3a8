/* Stand-in for Firebase ML Kit's object detector options: see FirebaseVision. */
package com.google.firebase.ml.vision.objects;

public class FirebaseVisionObjectDetectorOptions {
    final int detectorMode;
    final boolean multipleObjects, classification;

    FirebaseVisionObjectDetectorOptions(int detectorMode, boolean multipleObjects, boolean classification) {
        this.detectorMode = detectorMode;
        this.multipleObjects = multipleObjects;
        this.classification = classification;
    }

    public static class Builder {
        /**
         * An unset mode stays 0 in this stub, whereas the library's builder starts in stream mode.
         */
        private int detectorMode;
        private boolean multipleObjects, classification;

        public Builder setDetectorMode(int detectorMode) {
            this.detectorMode = detectorMode;
            return this;
        }

        public Builder enableMultipleObjects() {
            multipleObjects = true;
            return this;
        }

        public Builder enableClassification() {
            classification = true;
            return this;
        }

        public FirebaseVisionObjectDetectorOptions build() {
            return new FirebaseVisionObjectDetectorOptions(detectorMode, multipleObjects, classification);
        }
    }
}
