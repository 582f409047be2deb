/*
 * Creates and drops the force_limit_package_memory_dcs table by running SQL directly on the given
 * SQLiteDatabase.
 */
package app.athena.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import app.util2.Logger;

 public class ForceLimitPackageTable implements BaseColumns {
     /**
      * IF NOT EXISTS lets this run on every open without error. ab_id is the integer primary key,
      * and leak_type, uid and pkg must be non-null on insert.
      */
     public static void createTable(SQLiteDatabase db) {
         String sql = "CREATE TABLE IF NOT EXISTS " + "force_limit_package_memory_dcs" + "(" + "ab_id" + " " + "INTEGER" + " " + "PRIMARY KEY" + ", " + "leak_type" + " " + "INTEGER" + " NOT NULL" + ", " + "uid" + " " + "INTEGER" + " NOT NULL" + ", " + "pkg" + " " + "TEXT" + " NOT NULL" + ", " + "ab_procs_cnt" + " " + "INTEGER" + ", " + "is_died" + " " + "INTEGER" + ", " + "fg_ab_tips_cnt" + " " + "INTEGER" + ", " + "fg_ab_kill_tips_cnt" + " " + "INTEGER" + ", " + "fg_ab_uninstall_tips_cnt" + " " + "INTEGER" + ", " + "bg_perceptible_ab_tips_cnt" + " " + "INTEGER" + ", " + "bg_perceptible_ab_kill_tips_cnt" + " " + "INTEGER" + ", " + "bg_perceptible_ab_uninstall_tips_cnt" + " " + "INTEGER" + ", " + "bg_imperceptible_ab_kill_cnt" + " " + "INTEGER" + ", " + "create_time" + " " + "LONG" + ", " + "last_update_time" + " " + "LONG" + ", " + "first_ab_available_memory" + " " + "INTEGER" + ", " + "last_ab_available_memory" + " " + "INTEGER" + ", " + "first_ab_memory_into" + " " + "TEXT" + ", " + "last_ab_memory_into" + " " + "TEXT" + ", " + "first_procs_ab_memory_into" + " " + "TEXT" + ", " + "last_procs_ab_memory_into" + " " + "TEXT" + ", " + "confirm_time" + " " + "LONG" + ")";
         Logger.debugAssert("LogDbProvider", "create ForceLimitPkgDcsTable sql=" + sql);
         db.execSQL(sql);
     }

     /**
      * The statement has no IF EXISTS, so execSQL throws if the table is absent.
      */
     public static void dropTable(SQLiteDatabase db) {
         String sql = "DROP TABLE " + "force_limit_package_memory_dcs";
         Logger.debugAssert("LogDbProvider", "drop sql=" + sql);
         db.execSQL(sql);
     }
 }
