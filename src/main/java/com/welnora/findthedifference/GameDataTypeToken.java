package com.welnora.findthedifference;

import com.google.gson.reflect.TypeToken;
import com.welnora.findthedifference.data.LevelRecord;

import java.util.ArrayList;

/**
 * A subclass so that Gson can recover the generic type ArrayList<LevelRecord> through getType().
 */
class GameDataTypeToken extends TypeToken<ArrayList<LevelRecord>> {
    final SnapshotLoadTask loadTask;
    GameDataTypeToken(SnapshotLoadTask loadTask) {
        this.loadTask=loadTask;
    }
}
