/*
 * Room database with three tables: user skills, instruction sets and their steps. It is reached
 * through the two DAO getters and stored in the file screenpal.db.
 */
package com.fenmerel.screenpal_android.data.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * 应用的本地数据库：我的技能与指令集。由 ScreenPalApplication.database 持有。
 */
@Database(
    entities = [UserSkillEntity::class, InstructionSetEntity::class, InstructionStepEntity::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun userSkillDao(): UserSkillDao

    abstract fun instructionDao(): InstructionDao

    companion object {
        private const val DATABASE_NAME = "screenpal.db"

        /**
         * Each call builds a new database object on the same file.
         */
        fun create(context: Context): AppDatabase =
            Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, DATABASE_NAME)
                .build()
    }
}
