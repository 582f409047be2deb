/*
 * Builds and removes the SQLite table abnormal_process_memory, which holds per-process rows keyed
 * by ab_id. createTable assembles a CREATE TABLE IF NOT EXISTS statement column by column, logs it
 * and runs it; dropTable runs a plain DROP TABLE. Both work on an open database from the caller
 * and do no transaction handling of their own.
 */
package app.athena.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import app.util2.Logger;

/**
 * ab_id is declared INTEGER PRIMARY KEY, which SQLite makes an alias of rowid and fills in when an
 * insert omits it; without AUTOINCREMENT, the id of a deleted highest row can be handed out again.
 * The key is ab_id, not the _id that BaseColumns names.
 */
public class AbnormalProcessMemoryTable extends TableBase implements BaseColumns {

    /**
     * ab_flag, leak_type, pid, uid, pkg and proc are NOT NULL, so an insert that leaves any of
     * them out fails; every other column may be null.
     */
    public static void createTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        // IF NOT EXISTS makes the call a no-op when the table exists, so a changed column list
        // reaches an existing database only after dropTable runs first.
        sb.append("CREATE TABLE IF NOT EXISTS ")
                .append("abnormal_process_memory")
                .append("(")
                .append("ab_id").append(" ").append("INTEGER").append(" ").append("PRIMARY KEY")
                .append(", ").append("ab_flag").append(" ").append("INTEGER").append(" NOT NULL")
                .append(", ").append("leak_type").append(" ").append("INTEGER").append(" NOT NULL")
                .append(", ").append("pid").append(" ").append("INTEGER").append(" NOT NULL")
                .append(", ").append("uid").append(" ").append("INTEGER").append(" NOT NULL")
                .append(", ").append("pkg").append(" ").append("TEXT").append(" NOT NULL")
                .append(", ").append("proc").append(" ").append("TEXT").append(" NOT NULL")
                .append(", ").append("adj").append(" ").append("INTEGER")
                .append(", ").append("foreground").append(" ").append("INTEGER")
                .append(", ").append("p_type").append(" ").append("INTEGER")
                .append(", ").append("system").append(" ").append("INTEGER")
                .append(", ").append("bit32").append(" ").append("INTEGER")
                .append(", ").append("confirm_time").append(" ").append("INTEGER")
                .append(", ").append("normal_duration").append(" ").append("INTEGER")
                .append(", ").append("abnormal_duration").append(" ").append("INTEGER")

                .append(", ").append("delay_restore_deadline").append(" ").append("INTEGER")

                .append(", ").append("rss").append(" ").append("INTEGER")
                .append(", ").append("pss").append(" ").append("INTEGER")
                .append(", ").append("ion").append(" ").append("INTEGER")
                .append(", ").append("gpu").append(" ").append("INTEGER")
                .append(", ").append("vss").append(" ").append("INTEGER")

                .append(", ").append("shmem").append(" ").append("INTEGER")
                .append(", ").append("dalvik").append(" ").append("INTEGER")
                .append(", ").append("native").append(" ").append("INTEGER")
                .append(", ").append("file").append(" ").append("INTEGER")
                .append(", ").append("swap").append(" ").append("INTEGER")

                .append(", ").append("anon").append(" ").append("INTEGER")
                .append(", ").append("status").append(" ").append("INTEGER")
                .append(", ").append("is_died").append(" ").append("INTEGER")
                .append(", ").append("report_count").append(" ").append("INTEGER")
                .append(", ").append("became_normal_count").append(" ").append("INTEGER")

                .append(", ").append("create_time").append(" ").append("INTEGER")
                .append(", ").append("tla_stable_q").append(" ").append("TEXT")
                .append(", ").append("lla_history_q").append(" ").append("TEXT")
                .append(", ").append("confirm_mem_info").append(" ").append("TEXT")
                .append(", ").append("debug_status_list").append(" ").append("TEXT")
                .append(", ").append("dump_status_list").append(" ").append("TEXT")
                .append(", ").append("dump_file_timeout_list").append(" ").append("TEXT")
                .append(", ").append("hprof_file_size_list").append(" ").append("TEXT")

                .append(", ").append("dump_reserve_one").append(" ").append("TEXT")
                .append(", ").append("dump_reserve_two").append(" ").append("TEXT")

                .append(", ").append("note").append(" ").append("TEXT")
                .append(")");

        String sql = sb.toString();
        Logger.debugAssert("LogDbProvider", "create sql=" + sql);
        // execSQL throws SQLException on a malformed statement; nothing here catches it, so it
        // reaches the caller.
        db.execSQL(sql);
    }

    public static void dropTable(SQLiteDatabase db) {
        String sql = "DROP TABLE " + "abnormal_process_memory";
        Logger.debugAssert("LogDbProvider", "drop sql=" + sql);
        // Lacking IF EXISTS, the statement throws SQLException when the table is absent, and the
        // caller receives that exception directly.
        db.execSQL(sql);
    }
}
