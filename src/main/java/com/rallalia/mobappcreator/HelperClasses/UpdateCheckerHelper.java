/*
 * Receives the result callbacks of the update checker library and only writes each outcome to the
 * debug log under the MobAppCreator tag; no method changes state or shows anything to the user.
 */
package com.rallalia.mobappcreator.HelperClasses;

import android.util.Log;

import com.rampo.updatechecker.UpdateCheckerResult;

public class UpdateCheckerHelper implements UpdateCheckerResult {

    @Override
    public void foundUpdateAndShowIt(String versionDownloadable) {
        Log.d("MobAppCreator", "Update available\n" + "Version downloadable: " + versionDownloadable);
    }

    @Override
    public void foundUpdateAndDontShowIt(String versionDownloadable) {

        Log.d("MobAppCreator", "Already Shown\n" + "Version downloadable: " + versionDownloadable);
    }

    @Override
    public void returnUpToDate(String versionDownloadable) {

        Log.d("MobAppCreator", "Updated\n" + "Version downloadable: " + versionDownloadable);
    }

    @Override
    public void returnMultipleApksPublished() {
        // Called when several APKs are published; the log entry carries only a short error label,
        // not that reason.
        Log.d("MobAppCreator", "Error #1");
    }

    @Override
    public void returnNetworkError() {
        Log.d("MobAppCreator", "Network Error");
    }

    @Override
    public void returnAppUnpublished() {
        Log.d("MobAppCreator", "App unpublished");
    }

    @Override
    public void returnStoreError() {

        Log.d("MobAppCreator", "Store Error");
    }
}
