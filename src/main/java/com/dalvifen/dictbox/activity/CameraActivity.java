/*
 * Shows the camera screen by inflating activity_camera inside the base ad activity, with no
 * further state or logic.
 */
package com.dalvifen.dictbox.activity;

import android.os.Bundle;

import com.dalvifen.dictbox.BaseAdActivity;
import com.dalvifen.idictboxfa.R;

public class CameraActivity extends BaseAdActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
    }
}
