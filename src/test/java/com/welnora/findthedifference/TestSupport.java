package com.welnora.findthedifference;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.net.Uri;


import com.welnora.findthedifference.services.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

/**
 * What a device gives the app and Robolectric, its host here, does not by itself: a MusicService
 * behind bindService, and a playable source behind every R.raw sound.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static MusicService hostServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Field field : R.raw.class.getFields()) {
            try {
                Uri uri = Uri.parse("android.resource://" + app.getPackageName() + "/" + field.getInt(null));
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(500, 0));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        MusicService service = Robolectric.setupService(MusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(null));
        return service;
    }
}
