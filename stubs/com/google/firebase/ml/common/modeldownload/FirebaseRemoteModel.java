/* Stand-in for Firebase ML Kit's FirebaseRemoteModel: see FirebaseModelManager. */
package com.google.firebase.ml.common.modeldownload;

public abstract class FirebaseRemoteModel {
}
