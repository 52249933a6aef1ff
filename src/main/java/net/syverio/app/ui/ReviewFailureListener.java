/*
 * Failure callback for the review flow that SettingsActivity launches; any failure falls back to
 * that activity's openStore.
 */
package net.syverio.app.ui;

import com.google.android.gms.tasks.OnFailureListener;

class ReviewFailureListener implements OnFailureListener {
    final SettingsActivity settingsActivity;
    ReviewFailureListener(SettingsActivity activity) {
        this.settingsActivity = activity;

    }

    @Override
    public void onFailure(Exception e) {
        this.settingsActivity.openStore();
    }
}
