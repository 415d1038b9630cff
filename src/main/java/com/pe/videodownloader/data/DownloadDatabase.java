/*
 * Holds the SQL schema for two tables, download_thread and download_history, as static column
 * arrays plus create and drop statements. The create strings are built in static initializers, so
 * they are set once the nested class is loaded; the IF NOT EXISTS and IF EXISTS clauses let either
 * statement run again without failing.
 */
package com.pe.videodownloader.data;

public class DownloadDatabase {
    public static class DownloadThreadTable {
        /**
         * Lists the same nine columns as createTable, in a different order; _end_byte holds -1 for
         * a part whose length is unknown.
         */
        public static String[] columns = {"_id", "_download_id", "_total_download", "_status", "_download_time", "_start_byte", "_start_byte_origin", "_end_byte", "_last_modified"};
        public static String createTable = "";
        public static final String dropTable = "DROP TABLE IF EXISTS download_thread";

        static {
            createTable = "CREATE TABLE IF NOT EXISTS download_thread " +
                    "(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "_download_id INTEGER, "
                    + "_total_download INTEGER, "
                    + "_status INTEGER, "
                    + "_start_byte INTEGER, "
                    + "_start_byte_origin INTEGER, "
                    + "_end_byte INTEGER, "
                    + "_last_modified TEXT, "
                    + "_download_time INTEGER "
                    + ")";
        }
    }

    public static class DownloadHistoryTable {
        /**
         * Also the same nine columns as its createTable, ordered differently.
         */
        public static String[] columns = {"_id", "_url", "_file_name", "_file_type", "_status", "_hash_url", "_file_size", "_download_time", "_total_downloaded"};
        public static String createTable = "";
        public static final String dropTable = "DROP TABLE IF EXISTS download_history";

        static {
            createTable = "CREATE TABLE IF NOT EXISTS download_history " +
                    "(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "_url TEXT, "
                    + "_file_name TEXT, "
                    + "_hash_url TEXT, "
                    + "_file_type INTEGER, "
                    + "_total_downloaded INTEGER, "
                    + "_file_size INTEGER, "
                    + "_download_time INTEGER, "
                    + "_status INTEGER"
                    + ")";
        }
    }
}
