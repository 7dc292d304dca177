/*
 * Room access to two tables: face search library rows keyed by faceID, and named counter rows.
 * Every insert uses REPLACE, so storing an existing faceID or name overwrites that row instead of
 * failing.
 */
package app.buffer;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.ai.face.core.db.SearchEmbedding;

import java.util.List;

import app.lorlavex.AndroidLorlaVex;

/**
 * 人脸库（SearchEmbedding）与运行计数（AndroidLorlaVex）的数据访问；写入同名记录时覆盖旧记录
 */
@Dao
public interface FaceEmbeddingDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(SearchEmbedding searchEmbedding);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<SearchEmbedding> searchEmbeddings);

    @Query("DELETE FROM SearchEmbedding WHERE faceID = :faceID")
    void deleteById(String faceID);

    @Query("DELETE FROM SearchEmbedding")
    void deleteAll();

    @Query("SELECT * FROM SearchEmbedding WHERE faceID = :faceID")
    SearchEmbedding getById(String faceID);

    @Query("SELECT * FROM SearchEmbedding")
    List<SearchEmbedding> getAll();

    /**
     * Room re-queries and emits the full list again after each change to the table.
     */
    @Query("SELECT * FROM SearchEmbedding")
    LiveData<List<SearchEmbedding>> getFaceLibs();

    /**
     * Returns null when no row has that name.
     */
    @Query("SELECT * FROM AndroidLorlaVex WHERE name = :name")
    AndroidLorlaVex findByName(String name);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(AndroidLorlaVex androidLorlaVex);
}
