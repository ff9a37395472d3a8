/*
 * Exposes WorkManager status for work tagged DOWNLOAD_ONLINE_SOUND_WORK_TAG_OUTPUT as LiveData, so
 * screens can observe sound downloads across configuration changes.
 */
package com.dalvifen.dictbox;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

public class SoundDownloadViewModel extends AndroidViewModel {
    private WorkManager workManager;
    private LiveData<List<WorkInfo>> workInfo;

    public SoundDownloadViewModel(Application application) {
        super(application);
        workManager = WorkManager
                .getInstance(DictBoxApp.getInstance()
                        .getApplicationContext());
        try {
            // Clears the records of finished work first; a failure is only logged.
            workManager.pruneWork();
        } catch (Exception e) {
            e.printStackTrace();
        }
        workInfo = workManager
                .getWorkInfosByTagLiveData("DOWNLOAD_ONLINE_SOUND_WORK_TAG_OUTPUT");

    }

    /**
     * Returns the same LiveData for the model's whole lifetime, and WorkManager keeps its list
     * current.
     */
    LiveData<List<WorkInfo>> getWorkInfo() {
        return workInfo;
    }
}
