package com.quavaren.push.repository;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.quavaren.push.model.Topic;

/**
 * Room database of the push client; it caches the topic list.
 */
@Database(entities = {Topic.class}, version = 1, exportSchema = false)
public abstract class PushDatabase extends RoomDatabase {
    public abstract TopicDao topicDao();
}
