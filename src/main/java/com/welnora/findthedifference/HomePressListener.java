/*
 * Reacts to home-key events for a MusicBoundActivity: a short and a long home press both pause its
 * music service, and both do nothing while that activity's musicService is still null.
 */
package com.welnora.findthedifference;

import com.welnora.findthedifference.services.HomeWatcher;

class HomePressListener implements HomeWatcher.OnHomePressedListener {
    final MusicBoundActivity outer;
    final MusicBoundActivity activity;

    HomePressListener(MusicBoundActivity outer, MusicBoundActivity activity) {
        this.outer = outer;
        this.activity = activity;
    }

    @Override
    public void onHomeLongPressed() {
        if (activity.musicService != null) {
            activity.musicService.pauseMusic();
        }
    }

    @Override
    public void onHomePressed() {
        if (activity.musicService != null) {
            activity.musicService.pauseMusic();
        }
    }
}
