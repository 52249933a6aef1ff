package net.syverio.app.ui;

import p6.b_2;

/**
 * Any failure reported by the review flow falls back to openStore().
 */
class ReviewFailureListener implements b_2 {
    final SettingsActivity settingsActivity;
    ReviewFailureListener(SettingsActivity activity) {
        this.settingsActivity = activity;

    }

    @Override
    public void a(Exception e) {
        this.settingsActivity.openStore();
    }
}
