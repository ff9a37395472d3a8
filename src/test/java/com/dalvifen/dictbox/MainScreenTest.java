package com.dalvifen.dictbox;

import static org.junit.Assert.assertNotNull;

import com.dalvifen.idictboxfa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void launcherStartsTheMainScreen() {
        MainActivity activity = AppHost.launch().get();
        assertNotNull(activity.findViewById(R.id.editTextInput));
    }
}
