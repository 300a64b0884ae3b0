/*
 * Timer task for later launches: it takes the splash activity from its weak reference, finishes it
 * and starts the levels screen with FIRST_TIME set to false.
 */
package com.welnora.findthedifference;

import android.content.Intent;

import java.util.TimerTask;

class LevelsTask extends TimerTask {

    final SplashActivity splashActivity;

    LevelsTask(SplashActivity activity) {
        splashActivity = activity;
    }

    @Override
    public void run() {
        SplashActivity activity = splashActivity.activityRef.get();

        Intent in = new Intent(activity, LevelsActivity.class);
        in.putExtra("FIRST_TIME", false);
        activity.finish();
        activity.startActivity(in);
    }
}
