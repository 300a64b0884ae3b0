/*
 * Timer task that, when run, finishes the splash screen held by the shared weak reference and
 * opens the levels screen with FIRST_TIME set to true, marking a first launch.
 */
package com.welnora.findthedifference;

import android.app.Activity;
import android.content.Intent;

import java.util.TimerTask;

class FirstTimeLevelsTask extends TimerTask {
    final SplashActivity splashActivity;

    FirstTimeLevelsTask(SplashActivity activity) {
        splashActivity = activity;
    }

    @Override
    public void run() {
        Activity activity = splashActivity.activityRef.get();
        Intent levelsIntent = new Intent(splashActivity.activityRef.get(), LevelsActivity.class);
        levelsIntent.putExtra("FIRST_TIME", true);
        activity.finish();
        splashActivity.startActivity(levelsIntent);
    }
}
