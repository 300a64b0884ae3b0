package com.welnora.findthedifference;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * A subclass so that Gson can recover the generic type ArrayList<GameLevel> through getType().
 */
class GameDataTypeToken extends TypeToken<ArrayList<GameLevel>> {
    final SnapshotLoadTask loadTask;
    GameDataTypeToken(SnapshotLoadTask loadTask) {
        this.loadTask=loadTask;
    }
}
