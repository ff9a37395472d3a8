/*
 * Robolectric tests for the camera screen. One test follows the main screen's camera button into
 * SnapToTranslateActivity and snaps a synthetic photo through a shadowed Camera. It then checks
 * the detected labels, opens a translation and bookmarks the word. The other denies CAMERA and
 * checks that the rationale dialog leads to the app's settings page. RedPictureCamera replaces
 * takePicture so that a JPEG arrives synchronously, and the permission, camera feature and camera
 * info are all set before any activity is built.
 */
package com.dalvifen.dictbox.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvifen.dictbox.MainActivity;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.dialog.WordListDialog;
import com.dalvifen.idictboxfa.R;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SnapToTranslateActivityTest {

    /** The device's back camera, which photographs a picture that is 80 % red and 20 % white. */
    @Implements(Camera.class)
    public static class RedPictureCamera extends ShadowCamera {
        /**
         * The shadowed Camera instance is handed back in the picture callback, as a real camera
         * would pass itself.
         */
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // A 100×100 white image whose top 80 rows are then painted red (220, 20, 30) is 80 %
            // red and 20 % white.
            BufferedImage picture = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
            Graphics2D canvas = picture.createGraphics();
            canvas.setColor(java.awt.Color.WHITE);
            canvas.fillRect(0, 0, 100, 100);
            canvas.setColor(new java.awt.Color(220, 20, 30));
            canvas.fillRect(0, 0, 100, 80);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                ImageIO.write(picture, "jpg", bytes);
            } catch (IOException e) {
                // A write failure fails the test at once instead of delivering an empty picture.
                throw new AssertionError(e);
            }
            // The shutter callback runs before the JPEG one and the raw callback is never called;
            // shutter is used without a null check, so callers must supply one.
            shutter.onShutter();
            jpeg.onPictureTaken(bytes.toByteArray(), camera);
        }
    }

    @Before
    public void setUp() {
        com.dalvifen.dictbox.AppHost.freshProcess();
    }

    @Test
    @Config(shadows = RedPictureCamera.class)
    public void snapOfARedPictureListsRedToTranslateAndBookmark() {
        // The main screen's camera button, then "scan words", with CAMERA granted and a back camera.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Upright: Robolectric's bitmaps lose their pixels when a rotation matrix is applied.
        info.orientation = 0;
        // Camera id 0 is registered as facing back.
        ShadowCamera.addCameraInfo(0, info);
        MainActivity main = com.dalvifen.dictbox.AppHost.launch().get();
        main.findViewById(R.id.fabCamera).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnWordScan).performClick();
        // The scan screen is started for a result, so it is read from the for-result queue.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SnapToTranslateActivity.class.getName(), intent.getComponent().getClassName());
        SnapToTranslateActivity activity = Robolectric.buildActivity(SnapToTranslateActivity.class, intent).setup().get();
        // The preview's first child is its SurfaceView. The fake holder never creates a surface
        // itself, so surfaceCreated is fired on each registered callback by hand.
        SurfaceView surface = (SurfaceView) ((CameraSourcePreview) activity.findViewById(R.id.preview)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }

        activity.findViewById(R.id.fabSnap).performClick();
        // The preview image is set as soon as the snap delivers its picture, before the labeler
        // answers.
        assertNotNull(((ImageView) activity.findViewById(R.id.previewImage)).getDrawable());
        shadowOf(Looper.getMainLooper()).idle(); // the labeler answers
        // The labels arrive in order, red before white.
        assertEquals(Arrays.asList("red", "white"), activity.detectedWords);

        RecyclerView list = activity.findViewById(R.id.listViewWordsDetected);
        // The RecyclerView is never laid out, so the test creates and binds a holder for row 0
        // itself and clicks its view.
        WordAdapter.WordViewHolder row = activity.wordsAdapter.onCreateViewHolder(list, 0);
        activity.wordsAdapter.onBindViewHolder(row, 0);
        row.itemView.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contentGroup).getVisibility());
        TextView translation = activity.findViewById(R.id.textTranslation);
        // The translation arrives asynchronously, so the text is polled until it matches.
        com.dalvifen.dictbox.DictDownloadsTest.until(() -> translation.getText().toString().equals("red : قرمز"));
        assertEquals("red : قرمز", translation.getText().toString());
        // The overlay is hidden once the translation is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.overlayLayout).getVisibility());

        activity.findViewById(R.id.buttonBookmarkAddRemove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WordListDialog dialog = (WordListDialog) activity.getSupportFragmentManager().findFragmentByTag("BookmarkDialog");
        ListView lists = dialog.getView().findViewById(R.id.listWords);
        lists.performItemClick(null, 0, 0); // Bookmarks, listed first
        assertTrue(WordListManager.getInstance().bookmarksList.containsWord("red"));
    }

    @Test
    public void refusedCameraPermissionIsExplained() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // Built without an intent, the activity requests CAMERA during setup because the
        // permission is denied.
        SnapToTranslateActivity activity = Robolectric.buildActivity(SnapToTranslateActivity.class).setup().get();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity).clearNextStartedActivities(); // the system's permission screen

        // The denial is delivered by hand with request code 2, as no real permission dialog runs.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_camera_rationale), shadowOf(dialog).getMessage().toString());

        // The positive button opens the app-details settings screen and finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }
}
