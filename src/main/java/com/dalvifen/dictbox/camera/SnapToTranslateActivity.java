/*
 * Runs a snap-and-translate camera screen: it previews the back camera, and on a button press it
 * captures a still, rotates it by the camera's rotation parameter and shows it. It then labels the
 * still with Firebase's on-device image labeler and translates the first label from English into
 * the app language. The labels fill a horizontal word list that shares the detectedWords list with
 * its adapter; tapping a word translates it, and the bookmark dialog copies or removes the current
 * word in the app's word lists. currentWord is the shared state that decides which lookup result
 * is shown and which word is spoken or bookmarked, while overlayLayout serves as a busy overlay
 * from capture until a result or failure. The camera is built in onCreate, or after the permission
 * is granted, previewed in onResume, stopped in onPause and released in onDestroy.
 */
package com.dalvifen.dictbox.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictionaryPlugin;
import com.dalvifen.dictbox.SpeechPlayer;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.OnlineTranslatorDictionary;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.dialog.WordListDialog;
import com.dalvifen.dictbox.model.ListInfo;
import com.dalvifen.idictboxfa.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes a photo with the camera, recognizes the words in it and translates the selected one.
 */
public final class SnapToTranslateActivity extends AppCompatActivity 
        implements CameraSource.CameraCallback, WordAdapter.WordsAdapterListener,
        WordListDialog.WordListDialogListener {

    /**
     * Built by startCamera only when the camera permission is held and the device has a camera;
     * set back to null if starting the preview fails, which is why every use checks for null.
     */
    private CameraSource cameraSource;
    private com.google.firebase.ml.vision.objects.FirebaseVisionObjectDetector objectDetector;
    private CameraSourcePreview preview;
    /**
     * Surface drawn over the preview; setupFocusOverlay clears it and places the single word box
     * on it.
     */
    private GraphicOverlay<OcrGraphic> graphicOverlay;
    private ScaleGestureDetector scaleDetector;
    ImageView flashButton;
    /**
     * Flash state, seeded from the UseFlash extra and flipped by the flash button.
     */
    private boolean flashOn = false;
    /**
     * Busy overlay shown from the moment a picture arrives until labeling fails, finds nothing, or
     * a translation result comes back; tapping it also hides it.
     */
    ViewGroup overlayLayout;
    OnlineTranslatorDictionary translator;
    TextView guideText;
    TextView translationText;
    /**
     * Same list instance handed to WordAdapter, so it is only changed in place (clear/addAll) and
     * the adapter is notified afterwards.
     */
    ArrayList<String> detectedWords = new ArrayList<>();
    WordAdapter wordsAdapter;
    RecyclerView wordsList;
    /**
     * Panel holding the translation, bookmark and sound controls; shown by updateBookmarkIcon and
     * hidden by the close button.
     */
    ViewGroup contentGroup;
    ImageButton bookmarkButton;
    ImageButton soundButton;
    WordBoxGraphic wordBox;
    ImageView previewImage;
    ImageView closeMeaningButton;

    String currentWord = ""; // word currently translated
    /**
     * Replaced in onCreate by the app language and used as the translator's target; when it is
     * "en" the result line shows only the word.
     */
    String targetLanguage = "en";

    /**
     * Wires every view and listener, starts the camera when permission and hardware allow, and
     * creates the translator; the camera preview itself starts later in onResume.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_snap_to_translate);
        setTitle("Camera Dict");
        preview = (CameraSourcePreview) findViewById(R.id.preview);
        graphicOverlay = (GraphicOverlay<OcrGraphic>) findViewById(R.id.graphicOverlay);
        overlayLayout = (ViewGroup) findViewById(R.id.overlayLayout);
        // Lets the user dismiss the busy overlay by hand if a result never comes back.
        overlayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(overlayLayout.getVisibility() == View.VISIBLE) {
                    overlayLayout.setVisibility(View.GONE);
                }
            }
        });
        overlayLayout.setVisibility(View.GONE);
        flashButton = (ImageView) findViewById(R.id.btnFlash);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon follows flashOn even when cameraSource is null or setFlashMode throws;
                // exceptions are only printed, so the state stays toggled.
                flashOn = !flashOn;
                if (flashOn) {
                    flashButton.setImageResource(R.drawable.ic_icon_flash_on);
                } else {
                    flashButton.setImageResource(R.drawable.ic_icon_flash_off);
                }
                try {
                    if (cameraSource != null) {
                        if (flashOn) {
                            cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        } else {
                            cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Both extras default to false, so with no extras the camera starts with flash and focus
        // mode passed as null.
        boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
        boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);
        flashOn = useFlash;
        // Request camera permission if not granted
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            // Check if the device has a camera
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                // Initialize camera with flash and auto-focus settings
                startCamera(autoFocus, useFlash);
            } else {
                Toast.makeText(this, "Your device doesn't have camera !", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Request camera permission if it hasn't been granted
            requestPermissionWithRationale(Manifest.permission.CAMERA, 
                    RC_HANDLE_CAMERA_PERM, getString(R.string.permission_camera_rationale));
        }

        // Pinch gestures reach this detector through onTouchEvent and end in a camera zoom.
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());

        contentGroup = (ViewGroup) findViewById(R.id.contentGroup);
        contentGroup.setVisibility(View.GONE);
        bookmarkButton = (ImageButton) findViewById(R.id.buttonBookmarkAddRemove);
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBookmarkDialog();
            }
        });
        bookmarkButton.setVisibility(View.GONE);
        soundButton = (ImageButton) findViewById(R.id.buttonSound);
        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Always speaks in English, matching the translator's "en" source language; with
                // no translation yet currentWord is empty.
                SpeechPlayer.getInstance().speakWord(currentWord, "en", true, false, -1L);
            }
        });
        soundButton.setVisibility(View.GONE);

        // words list
        wordsList = (RecyclerView) findViewById(R.id.listViewWordsDetected);
        // The application context is passed, so the adapter is not tied to this activity's
        // lifetime.
        wordsAdapter = new WordAdapter(detectedWords, getApplicationContext());

        LinearLayoutManager horizontalLayout
                = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        wordsList.setLayoutManager(horizontalLayout);
        wordsList.setAdapter(wordsAdapter);
        // Routes taps in the list to onWordSelected.
        wordsAdapter.setListener(this);

        translationText = (TextView) findViewById(R.id.textTranslation);
        previewImage = (ImageView) findViewById(R.id.previewImage);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabSnap);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taking a picture dismisses the guide at once instead of waiting for its timer.
                hideGuide();
                if (cameraSource != null) {
                    cameraSource.takePicture(new CameraSource.ShutterCallback() {
                        @Override
                        public void onShutter() {
                        }
                    }, new CameraSource.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] data) {
                            // A null buffer leaves the screen unchanged and the busy overlay stays
                            // hidden.
                            if (data != null) {
                                overlayLayout.setVisibility(View.VISIBLE);
                                Camera camera = cameraSource.getCamera();
                                Matrix matrix = new Matrix();
                                // The camera parameter "rotation" holds the degrees as text; for
                                // "90" a 4000x3000 JPEG becomes a 3000x4000 bitmap, so the preview
                                // and the labeler see it upright.
                                matrix.postRotate(Float.valueOf(camera.getParameters().get("rotation")));

                                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                // Passing true enables bilinear filtering while the matrix rotates
                                // the pixels.
                                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                previewImage.setImageBitmap(rotatedBitmap);
                                // Labeling runs asynchronously; its callbacks fill the word list
                                // and hide the overlay.
                                recognizeText(rotatedBitmap);
                            }
                        }
                    });
                }
            }
        });

        targetLanguage = DictBoxApp.getInstance().getAppLanguage();
        objectDetector = initObjectDetector();
        // Source is fixed to English, the language the image labels are in, and the target is the
        // app language read just above.
        translator = new OnlineTranslatorDictionary(this, "en", targetLanguage, true);

        guideText = (TextView) findViewById(R.id.tvGuide);

        closeMeaningButton = (ImageView) findViewById(R.id.buttonCloseMeaning);
        closeMeaningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contentGroup.setVisibility(View.GONE);
            }
        });

        // Removes the guide after 7 seconds if a snap has not already removed it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideGuide();
            }
        }, 7000L);

    }

    /**
     * Builds an on-device object detector with multiple-object detection and classification
     * enabled; onDestroy closes it.
     */
    private com.google.firebase.ml.vision.objects.FirebaseVisionObjectDetector initObjectDetector() {
        com.google.firebase.ml.vision.objects.FirebaseVisionObjectDetectorOptions options =
                new com.google.firebase.ml.vision.objects.FirebaseVisionObjectDetectorOptions.Builder()
                        .setDetectorMode(2)
                        .enableMultipleObjects()
                        .enableClassification()
                        .build();
        com.google.firebase.ml.vision.objects.FirebaseVisionObjectDetector  objectDetector = com.google.firebase.ml.vision.FirebaseVision.getInstance().getOnDeviceObjectDetector(options);

        return objectDetector;
    }

    /**
     * Does nothing until a word has been translated; otherwise opens the word-list dialog in copy
     * mode, titled with the word and with bookmarks listed first, and its callbacks come back to
     * this activity.
     */
    private void showBookmarkDialog() {
        if(currentWord != null && currentWord.length()> 0) {
            FragmentManager fm = getSupportFragmentManager();
            WordListDialog dialog = new WordListDialog();
            dialog.setStyle(0, R.style.CustomFragmentDialog);
            dialog.copyMode = true;
            dialog.bookmarksFirst = true;
            dialog.setListMode(true);
            dialog.setDialogTitle(currentWord);
            dialog.setListener(this);
            dialog.show(fm, "BookmarkDialog");
        }
    }

    /**
     * Below API 23 nothing is requested, since runtime permission requests exist only from that
     * level on.
     */
    private void requestPermission(final String permission, final int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(new String[] { permission }, requestCode);
        }
    }

    /**
     * Does nothing if the permission is already granted. When Android says a rationale should be
     * shown, a non-cancelable dialog forces a choice: OK asks again and No finishes the activity.
     * Otherwise it asks straight away.
     */
    private void requestPermissionWithRationale(final String permission, final int requestCode, final String message) {
        int rc = ContextCompat.checkSelfPermission(SnapToTranslateActivity.this, permission);
        if (rc != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                finish();
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                requestPermission(permission, requestCode);
                                break;
                        }
                    }
                };

                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.ok), listener)
                        .setNegativeButton(getString(R.string.no), listener)
                        .setCancelable(false)
                        .show();
            } else {

                requestPermission(permission,
                        requestCode);
            }
        }
    }

    /**
     * Only builds the camera source with the back camera, a requested 1280x1024 preview at 2 fps,
     * and torch or continuous-picture focus when the flags ask for them, passing null otherwise;
     * the preview starts in startPreview.
     */
    @SuppressLint("InlinedApi")
    private void startCamera(boolean autoFocus, boolean useFlash) {
        Context context = getApplicationContext();

        cameraSource = new CameraSource.CameraSourceBuilder(getApplicationContext(), null)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1280, 1024)
                .setRequestedFps(2.0f)
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null)
                .build();
    }

   /**
    * Restarts the preview every time the activity returns to the foreground, which also redraws
    * the word box.
    */
   @Override
   protected void onResume() {
       super.onResume();
       startPreview();
   }

   /**
    * Stops the preview but keeps cameraSource, so onResume can start it again.
    */
   @Override
   protected void onPause() {
       super.onPause();
       if (preview != null) {
           preview.stop();
       }
   }

   /**
    * Releases the preview and closes the object detector; a close failure is only logged, and the
    * field is nulled either way.
    */
   @Override
   protected void onDestroy() {
       super.onDestroy();
       if (preview != null) {
           preview.release();
       }
       if (objectDetector != null) {
           try {
               objectDetector.close();
           } catch (IOException e) {
               Log.e(TAG, "Unable to close object detector.", e);
           }
           objectDetector = null;
       }
   }
   /**
    * Re-applied on every focus gain because the system can show the bars again, for example after
    * a dialog.
    */
   @Override
   public void onWindowFocusChanged(boolean hasFocus) {
       super.onWindowFocusChanged(hasFocus);
       if (hasFocus) {
           // Hide both the navigation bar and the status bar.
           getWindow().getDecorView().setSystemUiVisibility(
                   View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                           | View.SYSTEM_UI_FLAG_FULLSCREEN
                           | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                           | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                           | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                           | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
       }
   }
   /**
    * When the scale detector handles the event, the base class is not asked.
    */
   @Override
   public boolean onTouchEvent(MotionEvent e) {
       boolean b = scaleDetector.onTouchEvent(e);
       return b || super.onTouchEvent(e);
   }
   /**
    * Applies one zoom per pinch rather than on every move.
    */
   private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
       @Override
       public boolean onScaleBegin(ScaleGestureDetector detector) {
           return true;
       }
       @Override
       public boolean onScale(ScaleGestureDetector detector) {
           // Returning false keeps the detector measuring against the span where the pinch began,
           // so the factor read at the end covers the whole gesture; fingers going from 200px to
           // 300px apart give 1.5.
           return false;
       }
       @Override
       public void onScaleEnd(ScaleGestureDetector detector) {
           // Zooms only if the camera was built and has not been released after a failed start.
           if (cameraSource != null) {
               cameraSource.zoom(detector.getScaleFactor());
           }
       }
   }
   /**
    * If Play Services is unavailable an error dialog is shown, but the preview still tries to
    * start.
    */
   private void startPreview() throws SecurityException {
       int code = GoogleApiAvailability.getInstance()
               .isGooglePlayServicesAvailable(getApplicationContext());
       if (code != ConnectionResult.SUCCESS) {
           Dialog dlg =
                   GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
           if (dlg != null) {
               dlg.show();
           }
       }
       if (cameraSource != null) {
           try {
               // Failure here releases and nulls cameraSource, which turns off snapping, zoom and
               // flash until the activity is created again.
               preview.start(cameraSource, graphicOverlay);
               if(graphicOverlay != null)
               {
                   Log.d("text","re_draw_the_frame");
                   setupFocusOverlay();
               }
           } catch (IOException e) {
               Log.e(TAG, "Unable to start camera source.", e);
               cameraSource.release();
               cameraSource = null;
           }
       }
   }
    /**
     * Checks the permission through the app object rather than grantResults. On a grant it builds
     * the camera with the same intent extras as onCreate.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            return;
        }

        if (DictBoxApp.getInstance().hasPermission(Manifest.permission.CAMERA)) {
            boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
            boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);
            startCamera(autoFocus, useFlash);
        } else {
            // A denial with rationale offers to ask again; a denial without one, typically after
            // the user chose not to be asked again, only offers the app settings screen.
            if (Build.VERSION.SDK_INT >= 23) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    finish();
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    requestPermission(Manifest.permission.CAMERA,
                                            RC_HANDLE_CAMERA_PERM);
                                    break;
                            }
                        }
                    };

                    AlertDialog alertDialog = new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.permission_camera_rationale))
                            .setPositiveButton(getString(R.string.ok), listener)
                            .setNegativeButton(getString(R.string.no), listener)
                            .setCancelable(false)
                            .show();
                } else {


                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    Intent myAppSettings = new Intent();
                                    myAppSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    myAppSettings.setData(Uri.fromParts("package", getPackageName(), null));
                                    startActivity(myAppSettings);
                                    // The activity finishes after opening settings, so it is
                                    // recreated, and checks the permission afresh, when opened
                                    // again.
                                    finish();
                                    break;
                            }
                        }
                    };

                    AlertDialog alertDialog = new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.permission_camera_rationale))
                            .setPositiveButton(getString(R.string.text_go_to_settings), listener)
                            .setCancelable(false)
                            .show();
                }
            }
        }
    }
    /**
     * Required by CameraSource.CameraCallback; stills reach this screen through the picture
     * callback instead.
     */
    @Override
    public void onBitmapCaptured(Bitmap bitmap) {
    }
    /**
     * Each label text is treated as a word. The first label is translated straight away, and an
     * empty result or a failure only hides the busy overlay.
     */
    private void recognizeText(Bitmap bitmap) {
        com.google.firebase.ml.vision.common.FirebaseVisionImage im = com.google.firebase.ml.vision.common.FirebaseVisionImage.fromBitmap(bitmap);
        com.google.firebase.ml.vision.label.FirebaseVisionImageLabeler detector = getTextRecognizer();
        detector.processImage(im)
                .addOnSuccessListener(new OnSuccessListener<List<com.google.firebase.ml.vision.label.FirebaseVisionImageLabel>>() {
                    @Override
                    public void onSuccess(List<com.google.firebase.ml.vision.label.FirebaseVisionImageLabel> results) {
                        // Clearing before adding means a new snap replaces the previous words
                        // instead of adding to them.
                        detectedWords.clear();
                        List<String> words = new ArrayList<>();
                        for(com.google.firebase.ml.vision.label.FirebaseVisionImageLabel result : results){
                            words.add(result.getText());
                        }
                        addDetectedWords(words);
                        if(detectedWords.size() > 0) {
                            // The first label is also the one addDetectedWords marks as selected.
                            translateWord(detectedWords.get(0));
                        } else {
                            overlayLayout.setVisibility(View.GONE);
                        }

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        overlayLayout.setVisibility(View.GONE);
                    }
                });
    }
    /**
     * Selecting index 0 and scrolling to the start keep the highlighted item in step with the word
     * translated first.
     */
    private void addDetectedWords(List<String> words){
        detectedWords.addAll(words);
        wordsAdapter.selectedIndex = 0;
        wordsAdapter.notifyDataSetChanged();
        wordsList.scrollToPosition(0);
    }
    private void hideGuide(){
       if(guideText != null) {
           guideText.setVisibility(View.GONE);
       }
    }

    /**
     * Returns the on-device image labeler, so the results are labels describing the picture, not
     * text read from it.
     */
    private com.google.firebase.ml.vision.label.FirebaseVisionImageLabeler getTextRecognizer() {
        return com.google.firebase.ml.vision.FirebaseVision.getInstance().getOnDeviceImageLabeler();
    }
    private static final String TAG = "SnapToTranslateActivity";

    // Intent request code to handle updating play services if needed.
    private static final int RC_HANDLE_GMS = 9001;

    // Permission request code for the camera
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    private RectF focusRect = new RectF(0.3f, 0.2f, 0.7f, 0.25f);

    // Draws the word box inside the visible part of the preview, 20px in from its edges.
    private void setupFocusOverlay(){
        // Waits 1 second so both views have been laid out; before layout their sizes are 0 and the
        // check below skips drawing.
        graphicOverlay.postDelayed(new Runnable() {
            @Override
            public void run() {
                int previewW = graphicOverlay.getWidth();
                int previewH = graphicOverlay.getHeight();
                int dw = preview.getWidth();
                int dh = preview.getHeight();
                // If any size is still 0 nothing is drawn, and the box stays absent until the next
                // onResume.
                if(previewW > 0 && previewH > 0 && dw > 0 && dh > 0) {
                    int pad = 20;
                    int x = pad, y = pad;
                    // Centres the box on the part of the overlay covered by the preview: with the
                    // overlay at 1080x1920 and the preview at 1080x1600, x stays 20 and y becomes
                    // 20 + 160 = 180, giving the box (20, 180, 1060, 1740).
                    if (previewW > dw) {
                        x += Math.abs(previewW - dw) / 2;
                    }
                    if (previewH > dh) {
                        y += Math.abs(previewH - dh) / 2;
                    }
                    // Clearing first keeps a single box when onResume runs more than once.
                    graphicOverlay.clear();
                    RectF bb = new RectF(x, y, previewW - x, previewH - y);
                    wordBox = new WordBoxGraphic(graphicOverlay, bb);
                    graphicOverlay.add(wordBox);
                    wordBox.postInvalidate();
                }

            }
        }, 1000L);
    }

    /**
     * Called by WordAdapter when the user taps a word in the list.
     */
    @Override
    public void onWordSelected(String word) {
        translateWord(word);
    }

    /***
     * Translate the passed word
     * @param word
     */
    private void translateWord(String word) {
        // Set before the lookup so the callback can drop results for a word that is no longer
        // current.
        currentWord = word;
        updateBookmarkIcon();
        translator.lookup(word, new DictionaryPlugin.ResultListener() {
            @Override
            public void onResult(DictionaryPlugin dictionary, String q, Object result, boolean exactMatch) {
                // Text is written only for an exact match on the word still current, so a late
                // reply for a word tapped earlier is ignored.
                if(exactMatch) {
                    if(currentWord != null && currentWord.equals(q)) {
                        if(result != null) {
                            String translation = (String) result;
                          // For an English target the translation would repeat the word, so only
                          // the word is shown.
                          if(!targetLanguage.equals("en")) {
                              translationText.setText(currentWord + " : " + translation);

                          } else {
                              translationText.setText(currentWord);
                          }

                        }

                    }
                }
                // Hidden whatever the outcome, so the busy overlay ends with each lookup result,
                // matched or not.
                overlayLayout.setVisibility(View.GONE);
            }

            @Override
            public void onSearchStarted(DictionaryPlugin dictionary, String q) {

            }
        });
    }

    /**
     * Shows the panel and both buttons every time, even when currentWord is empty; the star
     * changes only for a non-empty word, filled when it is bookmarked.
     */
    private void updateBookmarkIcon() {
            contentGroup.setVisibility(View.VISIBLE);
            bookmarkButton.setVisibility(View.VISIBLE);
            soundButton.setVisibility(View.VISIBLE);
            if(currentWord != null && currentWord.length() > 0) {
                if (WordListManager.getInstance().bookmarksList.containsWord(currentWord)) {
                    bookmarkButton.setImageResource(R.drawable.ic_action_star_10);
                } else {
                    bookmarkButton.setImageResource(R.drawable.ic_action_star_0_dark);
                }
            }
    }

    @Override
    public void onWordListSelected(ListInfo list) {

    }

    /**
     * Each list kind works as a toggle: a word already in the list is removed, otherwise it is
     * added, and the list is saved either way.
     */
    @Override
    public void onWordCopiedToList(ListInfo list, String word) {
        switch(list.kind) {
            case 1: // bookmarks
            {
                // Only the bookmark case refreshes the star, since the icon reflects bookmarks
                // alone.
                if (WordListManager.getInstance().bookmarksList.containsWord(word)) {
                    WordListManager.getInstance().bookmarksList.removeWord(word);
                    WordListManager.getInstance().bookmarksList.save(true);
                    updateBookmarkIcon();
                } else {
                    // When history has a non-empty meaning for the word it is copied with the
                    // word; otherwise only the word is logged.
                    WordEntry entry = WordListManager.getInstance().historyList.findWordByKey(word);
                    if (entry != null && entry.getMeaning().length() > 0) {
                        WordListManager.getInstance().bookmarksList.addOrUpdateWord(word, entry.meaning, "", "", "", true, false);
                        WordListManager.getInstance().bookmarksList.save(true);
                    } else {
                        WordListManager.getInstance().bookmarksList.logWord(word);
                        WordListManager.getInstance().bookmarksList.save(true);
                    }
                    updateBookmarkIcon();
                }
            }
            break;
            case 2: // named word list
            {
                // getOrCreateList means picking a list that does not exist yet creates it before
                // the word is added.
                WordList wordList = WordListManager.getInstance().getOrCreateList(list.fileName);
                if(wordList.containsWord(word)) {
                    wordList.removeWord(word);
                    wordList.save(true);
                    Toast.makeText(SnapToTranslateActivity.this, "Removed From " + list.title, Toast.LENGTH_SHORT).show();
                } else {
                    wordList.logWord(word);
                    wordList.save(true);
                    Toast.makeText(SnapToTranslateActivity.this, "Added To " + list.title, Toast.LENGTH_SHORT).show();
                }
                // Stores the changed list through the manager as well as through its own save.
                WordListManager.getInstance().saveNamedList(list.fileName, wordList);
            }
            break;
            case 8: // remembered words
            {
                // Same toggle as bookmarks, without an icon update because no control here
                // reflects this list.
                if (WordListManager.getInstance().rememberedList.containsWord(word)) {
                    WordListManager.getInstance().rememberedList.removeWord(word);
                    WordListManager.getInstance().rememberedList.save(true);

                } else {
                    WordEntry entry = WordListManager.getInstance().historyList.findWordByKey(word);
                    if (entry != null && entry.getMeaning().length() > 0) {
                        WordListManager.getInstance().rememberedList.addOrUpdateWord(word, entry.meaning, "", "", "", true, false);
                        WordListManager.getInstance().rememberedList.save(true);
                    } else {
                        WordListManager.getInstance().rememberedList.logWord(word);
                        WordListManager.getInstance().rememberedList.save(true);
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onDialogDismissed(String word) {
    }

    @Override
    public void onWordListEdited(ListInfo list) {

    }
}
