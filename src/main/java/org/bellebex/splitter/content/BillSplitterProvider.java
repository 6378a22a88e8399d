/*
 * Stores known people and priced items in a local SQLite database and serves them through content
 * URIs under the Bill authority. The static UriMatcher first sorts each URI into a whole table
 * (people, item) or a single row (people/<name>, item/<name>/<price>). Insert, query, delete and
 * update then switch on that code to pick the table and, for single rows, to add key conditions
 * ahead of any caller's selection. The nested helper opens the database once in onCreate and
 * creates and seeds both tables the first time. Each successful insert and every delete or update
 * notifies the content resolver, so cursors registered in query can refresh.
 */
package org.bellebex.splitter.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

public class BillSplitterProvider extends ContentProvider {

    public static final String PROVIDER_NAME = "org.bellebex.splitter.Bill";
    public static final String PEOPLE_URL = "content://" + PROVIDER_NAME + "/people";
    public static final String ITEM_URL = "content://" + PROVIDER_NAME + "/item";
    public final static Uri PEOPLE_CONTENT_URI = Uri.parse(PEOPLE_URL);
    public final static Uri ITEM_CONTENT_URI = Uri.parse(ITEM_URL);
    // table people fields
    public static final String NAME = "name";
    /**
     * Column name shared by both tables, and the default descending sort key in query.
     */
    public static final String HIT = "hit_count";
    // table item fields
    public static final String PRICE = "price";
    static final String PEOPLE_TABLE_NAME = "people";
    static final String ITEM_TABLE_NAME = "item";
    static final String DATABASE_NAME = "Bill";
    static final int DATABASE_VERSION = 1;
    /**
     * Match codes returned by uriMatcher; each CRUD method switches on them, and NO_MATCH falls to
     * the default branch, which throws IllegalArgumentException.
     */
    static final int PEOPLES = 1;
    static final int PEOPLE_NAME = 2;
    static final int ITEMS = 3;
    static final int ITEM_NAME = 4;
    static final UriMatcher uriMatcher;
    private static HashMap<String, String> PEOPLE_PROJECTION_MAP;
    private static HashMap<String, String> ITEM_PROJECTION_MAP;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, "people", PEOPLES);
        // The * wildcard matches one path segment, so people/Alice maps to PEOPLE_NAME while
        // people/a/b matches nothing.
        uriMatcher.addURI(PROVIDER_NAME, "people/*", PEOPLE_NAME);

        uriMatcher.addURI(PROVIDER_NAME, "item", ITEMS);
        // Two segments are needed because an item row is keyed by name and price together.
        uriMatcher.addURI(PROVIDER_NAME, "item/*/*", ITEM_NAME);
    }

    static final String CREATE_PEOPLE_TABLE =
            " CREATE TABLE " + PEOPLE_TABLE_NAME +
                    " (name TEXT PRIMARY KEY NOT NULL," +
                    " hit_count INTEGER);";

    /**
     * The composite key lets the same name exist at several prices, e.g. Beer at 8 and Beer at 12
     * are two rows.
     */
    static final String CREATE_ITEM_TABLE =
            " CREATE TABLE " + ITEM_TABLE_NAME +
                    " (name TEXT NOT NULL," +
                    " price REAL NOT NULL," +
                    " hit_count INTEGER," +
                    " PRIMARY KEY (name,price));";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        /**
         * Create a write able database which will trigger its
         * creation if it doesn't already exist.
         */
        db = dbHelper.getWritableDatabase();
        // Reporting false tells the framework the provider failed to start.
        return (db != null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        /**
         * Add a new record
         */
        switch (uriMatcher.match(uri)) {
            case PEOPLES:
                // SQLiteDatabase.insert returns the new row id, or -1 on failure such as a
                // duplicate primary key; the check treats both -1 and 0 as failure.
                if (db.insert(PEOPLE_TABLE_NAME, "", values) > 0) {
                    Uri _uri = PEOPLE_CONTENT_URI.buildUpon().appendPath(values.get(NAME).toString()).build();
                    getContext().getContentResolver().notifyChange(_uri, null);
                    return _uri;
                }
                break;
            case ITEMS:
                if (db.insert(ITEM_TABLE_NAME, "", values) > 0) {
                    // The price segment is the string form of the stored value, so an Integer 28
                    // gives .../item/Pizza/28 while a Float 28 gives .../item/Pizza/28.0.
                    Uri _uri = ITEM_CONTENT_URI.buildUpon().appendPath(values.get(NAME).toString()).appendPath(values.get(PRICE).toString()).build();
                    getContext().getContentResolver().notifyChange(_uri, null);
                    return _uri;
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Reached only when a matched insert returned no positive row id.
        throw new SQLException("Failed to add a record into " + uri + " values: " + values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case PEOPLES:
                qb.setTables(PEOPLE_TABLE_NAME);
                qb.setProjectionMap(PEOPLE_PROJECTION_MAP);
                break;
            case PEOPLE_NAME:
                qb.setTables(PEOPLE_TABLE_NAME);
                qb.appendWhere(NAME + "=");
                // The name is quoted and escaped as an SQL literal, so a name like O'Neil becomes
                // 'O''Neil'.
                qb.appendWhereEscapeString(uri.getPathSegments().get(1));
                break;
            case ITEMS:
                qb.setTables(ITEM_TABLE_NAME);
                qb.setProjectionMap(ITEM_PROJECTION_MAP);
                break;
            // Segment 2 is the price, bound as a parameter ahead of any caller's selectionArgs.
            case ITEM_NAME:
                qb.setTables(ITEM_TABLE_NAME);
                qb.appendWhere(NAME + "=");
                qb.appendWhereEscapeString(uri.getPathSegments().get(1));
                qb.appendWhere(" AND " + PRICE + "=?");
                String[] price = {uri.getPathSegments().get(2)};
                // SQLiteQueryBuilder places the appended where clause before the caller's
                // selection, so the price placeholder comes first in the final statement and its
                // argument must lead the array.
                selectionArgs = selectionArgs == null ? price : DatabaseUtils.appendSelectionArgs(price, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (sortOrder == null || sortOrder.isEmpty()) {
            /**
             * By default sort on hit_count
             */
            sortOrder = HIT + " DESC";
        }

        // An optional limit query parameter caps the rows, e.g. .../people?limit=5 returns at most
        // five; when it is absent the value is null and no limit applies.
        String limit = uri.getQueryParameter("limit");

        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, limit);
        /**
         * register to watch a content URI for changes
         */
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;

        switch (uriMatcher.match(uri)) {
            case PEOPLES:
                count = db.delete(PEOPLE_TABLE_NAME, selection, selectionArgs);
                break;
            case PEOPLE_NAME:
                String name = uri.getPathSegments().get(1);
                // The key condition is escaped into the clause and the caller's selection is
                // wrapped in parentheses, so an OR inside it cannot widen the delete beyond the
                // named row.
                count = db.delete(PEOPLE_TABLE_NAME, NAME + " = " + DatabaseUtils.sqlEscapeString(name) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;
            case ITEMS:
                count = db.delete(ITEM_TABLE_NAME, selection, selectionArgs);
                break;
            case ITEM_NAME:
                name = uri.getPathSegments().get(1);
                String price = uri.getPathSegments().get(2);
                // The price is compared as a quoted string; SQLite applies numeric affinity to a
                // text operand compared with the REAL column, so '28' matches a stored 28.0.
                count = db.delete(ITEM_TABLE_NAME, NAME + " = " + DatabaseUtils.sqlEscapeString(name) + " AND " + PRICE + " = " + DatabaseUtils.sqlEscapeString(price) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notification is sent even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int count = 0;

        switch (uriMatcher.match(uri)) {
            case PEOPLES:
                count = db.update(PEOPLE_TABLE_NAME, values,
                        selection, selectionArgs);
                break;
            case PEOPLE_NAME:
                // Same key-plus-parenthesised-selection scheme as delete, so updates through a row
                // URI touch at most that row.
                count = db.update(PEOPLE_TABLE_NAME, values,
                        NAME + " = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)) +
                                (!TextUtils.isEmpty(selection) ? " AND (" +
                                        selection + ")" : ""), selectionArgs);
                break;
            case ITEMS:
                count = db.update(ITEM_TABLE_NAME, values,
                        selection, selectionArgs);
                break;
            case ITEM_NAME:
                String name = uri.getPathSegments().get(1);
                String price = uri.getPathSegments().get(2);
                count = db.update(ITEM_TABLE_NAME, values,
                        NAME + " = " + DatabaseUtils.sqlEscapeString(name) + " AND " + PRICE + " = " + DatabaseUtils.sqlEscapeString(price) +
                                (!TextUtils.isEmpty(selection) ? " AND (" +
                                        selection + ")" : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // As in delete, observers are notified even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            /**
             * Get all friend records
             */
            case PEOPLES:
                return "vnd.android.cursor.dir/vnd.example.peoples";
            /**
             * Get a particular friend
             */
            case PEOPLE_NAME:
                return "vnd.android.cursor.item/vnd.example.peoples";
            case ITEMS:
                // Item URIs return the same MIME strings as people URIs, so the type alone does
                // not tell the two tables apart.
                return "vnd.android.cursor.dir/vnd.example.peoples";
            case ITEM_NAME:
                return "vnd.android.cursor.item/vnd.example.peoples";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * Opens the database named Bill at version 1; SQLiteOpenHelper calls onCreate only when the
     * database file does not yet exist, and onUpgrade when the stored version is lower than
     * DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // The people table is created first and seeded with starting names, each with
            // hit_count 0 so they sort equally at first.
            db.execSQL(CREATE_PEOPLE_TABLE);
            ContentValues values = new ContentValues();
            values.put("name", "Alice");
            values.put("hit_count", 0);
            db.insert(PEOPLE_TABLE_NAME, null, values);
            values = new ContentValues();
            values.put("name", "Bob");
            values.put("hit_count", 0);
            db.insert(PEOPLE_TABLE_NAME, null, values);
            values = new ContentValues();
            values.put("name", "Carol");
            values.put("hit_count", 0);
            db.insert(PEOPLE_TABLE_NAME, null, values);
            values = new ContentValues();
            values.put("name", "Frank");
            values.put("hit_count", 0);
            db.insert(PEOPLE_TABLE_NAME, null, values);
            values = new ContentValues();
            values.put("name", "Grace");
            values.put("hit_count", 0);
            db.insert(PEOPLE_TABLE_NAME, null, values);
            values = new ContentValues();
            values.put("name", "Heidi");
            values.put("hit_count", 0);
            db.insert(PEOPLE_TABLE_NAME, null, values);
            values = new ContentValues();
            values.put("name", "Ivan");
            values.put("hit_count", 0);
            db.insert(PEOPLE_TABLE_NAME, null, values);

            // Seed prices are integers put into a REAL column, so they are stored and read back as
            // floating-point values.
            db.execSQL(CREATE_ITEM_TABLE);
            values = new ContentValues();
            values.put("name", "Pizza");
            values.put("price", 28);
            values.put("hit_count", 0);
            db.insert(ITEM_TABLE_NAME, null, values);
            values = new ContentValues();
            values.put("name", "Hamburger");
            values.put("price", 40);
            values.put("hit_count", 0);
            db.insert(ITEM_TABLE_NAME, null, values);
            values = new ContentValues();
            values.put("name", "Beer");
            values.put("price", 8);
            values.put("hit_count", 0);
            db.insert(ITEM_TABLE_NAME, null, values);
            values = new ContentValues();
            values.put("name", "Salad");
            values.put("price", 15);
            values.put("hit_count", 0);
            db.insert(ITEM_TABLE_NAME, null, values);
            values = new ContentValues();
            values.put("name", "Coke");
            values.put("price", 5);
            values.put("hit_count", 0);
            db.insert(ITEM_TABLE_NAME, null, values);
            values = new ContentValues();
            values.put("name", "Cake");
            values.put("price", 10);
            values.put("hit_count", 0);
            db.insert(ITEM_TABLE_NAME, null, values);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Both tables are dropped and rebuilt from the seed data, so an upgrade discards all
            // rows users added.
            db.execSQL("DROP TABLE IF EXISTS " + PEOPLE_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + ITEM_TABLE_NAME);
            onCreate(db);
        }
    }
}
