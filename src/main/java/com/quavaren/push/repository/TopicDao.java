/*
 * Room DAO for the topic table. getAll returns LiveData sorted by name, so writes made through
 * updateAll, updateList or update reach its observers; getCount is a direct count.
 */
package com.quavaren.push.repository;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import com.quavaren.push.model.Topic;
import com.quavaren.push.model.TopicList;

import java.util.List;

/**
 * Access to the cached topics.
 */
@Dao
public abstract class TopicDao {
    @Query("SELECT * FROM topic ORDER BY name")
    public abstract LiveData<List<Topic>> getAll();

    @Query("SELECT COUNT(*) FROM topic")
    public abstract int getCount();

    /**
     * Replaces all cached topics with the given list in one transaction.
     */
    @Transaction
    public void updateAll(TopicList topicList) {
        // The delete runs first so the insert cannot clash with the primary keys of old rows.
        // Because of @Transaction, readers see either the whole old list or the whole new one.
        deleteAll();
        insert(topicList.getTopics());
    }

    @Update
    public abstract void updateList(List<Topic> topics);

    @Update
    public abstract void update(Topic topic);

    @Query("DELETE FROM topic")
    abstract void deleteAll();

    @Insert
    abstract void insert(List<Topic> topics);
}
