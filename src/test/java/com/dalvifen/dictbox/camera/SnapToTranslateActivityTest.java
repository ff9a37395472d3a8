package com.dalvifen.dictbox.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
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

import com.dalvifen.dictbox.OnlineTranslatorDictionary;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.dialog.WordListDialog;
import com.dalvifen.idictboxfa.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class SnapToTranslateActivityTest {

    /** Opens the screen as MainActivity does, with CAMERA granted and a back camera, and lets the device create the preview surface. */
    static SnapToTranslateActivity openCameraScreen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Intent intent = new Intent(app, SnapToTranslateActivity.class)
                .putExtra("AutoFocus", true).putExtra("UseFlash", false);
        SnapToTranslateActivity activity = Robolectric.buildActivity(SnapToTranslateActivity.class, intent).setup().get();
        SurfaceView surface = (SurfaceView) ((CameraSourcePreview) activity.findViewById(R.id.preview)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        return activity;
    }

    @Test
    public void snapShowsThePhotoAndEndsWhenNoTextIsFound() {
        SnapToTranslateActivity activity = openCameraScreen();
        View processing = activity.findViewById(R.id.overlayLayout);

        activity.findViewById(R.id.fabSnap).performClick();
        assertNotNull(((ImageView) activity.findViewById(R.id.previewImage)).getDrawable());
        assertEquals(View.VISIBLE, processing.getVisibility());

        shadowOf(Looper.getMainLooper()).idle(); // the recogniser answers
        assertEquals(View.GONE, processing.getVisibility());
        assertEquals(0, activity.wordsAdapter.getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.contentGroup).getVisibility());
    }

    @Test
    public void pickedWordIsTranslatedAndBookmarked() {
        com.dalvifen.dictbox.AppHost.useLoopbackServers();
        SnapToTranslateActivity activity = openCameraScreen();
        activity.detectedWords.add("book");
        activity.detectedWords.add("water");
        activity.wordsAdapter.notifyDataSetChanged();

        RecyclerView list = activity.findViewById(R.id.listViewWordsDetected);
        WordAdapter.WordViewHolder row = activity.wordsAdapter.onCreateViewHolder(list, 0);
        activity.wordsAdapter.onBindViewHolder(row, 1);
        row.itemView.performClick();
        assertEquals(1, activity.wordsAdapter.selectedIndex);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contentGroup).getVisibility());
        TextView translation = activity.findViewById(R.id.textTranslation);
        for (int i = 0; i < 100 && !translation.getText().toString().equals("water : آب"); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            org.robolectric.shadows.ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals("water : آب", translation.getText().toString());

        activity.findViewById(R.id.buttonBookmarkAddRemove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WordListDialog dialog = (WordListDialog) activity.getSupportFragmentManager().findFragmentByTag("BookmarkDialog");
        ListView lists = dialog.getView().findViewById(R.id.listWords);
        lists.performItemClick(null, 0, 0); // Bookmarks, listed first
        assertTrue(WordListManager.getInstance().bookmarksList.containsWord("water"));
    }

    @Test
    public void refusedCameraPermissionIsExplained() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        SnapToTranslateActivity activity = Robolectric.buildActivity(SnapToTranslateActivity.class).setup().get();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity).clearNextStartedActivities(); // the system's permission screen

        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_camera_rationale), shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }
}
