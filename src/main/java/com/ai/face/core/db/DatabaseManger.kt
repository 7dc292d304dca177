/*
 * Declares the Room database that stores FaceRecordEntity, SearchEmbedding and AndroidLorlaVex
 * rows, with FloatByteConverter registered for column conversion. getDatabase builds one shared
 * instance on first call and returns it afterwards.
 */
package com.ai.face.core.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.buffer.FaceEmbeddingDao
import app.buffer.FaceRecordEntity
import app.buffer.FloatByteConverter
import app.lorlavex.AndroidLorlaVex

@Database(entities = [FaceRecordEntity::class,SearchEmbedding::class,AndroidLorlaVex::class], version = 1, exportSchema = true)
@TypeConverters(FloatByteConverter::class)
abstract class DatabaseManger :RoomDatabase() {
    abstract val faceEmbeddingDao: FaceEmbeddingDao
    companion object{
        @Volatile
        private lateinit var instance: DatabaseManger
        // 数据库迁移
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // 当前无需迁移操作
            }
        }



        fun getDatabase(context: Context): DatabaseManger {
            // The outer check skips locking once the instance exists; the inner check stops a
            // thread that waited on the lock from building a second database.
            if (!::instance.isInitialized) {
                synchronized(DatabaseManger::class.java) {
                    if (!::instance.isInitialized) {
                        // Uses applicationContext so the database never keeps an Activity alive.
                        // allowMainThreadQueries lets the synchronous DAO reads run on the UI
                        // thread.
                        instance = Room.databaseBuilder(
                            context.applicationContext,
                            DatabaseManger::class.java,
                            "android_sys_log"
                        ).allowMainThreadQueries()
                            .build()
                    }
                }
            }
            return instance
        }
    }
}
