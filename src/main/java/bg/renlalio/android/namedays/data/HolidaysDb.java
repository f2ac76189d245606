/*
 * Builds a bundled SQLite database of holidays, names and a link table from SQL asset files, and
 * reads it back through static query helpers. onCreate runs the asset scripts in one transaction.
 * onUpgrade first runs a drop script and then the same scripts, so every version change rebuilds
 * all data from the assets. Each static query opens its own helper, reads a cursor into plain
 * objects and closes both. Only getHolidays keeps its result, in a process-wide static list that
 * other callers share, including getNamesHoliday.
 */
package bg.renlalio.android.namedays.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class HolidaysDb extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which drops
     * every table and reloads it from the assets.
     */
    private static final int DATABASE_VERSION = 5;

    private static final String DATABASE_NAME = "HolidaysDb";

    /**
     * Columns of the names table; ref holds the id of another name, whose info Name.getFullMeaning
     * appends through getNameMeaning.
     */
    private static final String COL_N_ID = "id";
    private static final String COL_N_NAME = "name";
    private static final String COL_N_INFO = "info";
    private static final String COL_N_REF = "ref";

    /**
     * Columns of the holidays table, read in full by getHolidays.
     */
    private static final String COL_H_ID = "id";
    private static final String COL_H_HOLIDAY = "holiday";
    private static final String COL_H_MONTH = "month";
    private static final String COL_H_DAY = "day";
    private static final String COL_H_IDENTIFIER = "identifier";

    /**
     * Columns of link_table, which pairs holiday ids with name ids and is searched from either
     * side.
     */
    private static final String COL_L_HOLIDAY = "holiday_id";
    private static final String COL_L_NAME = "name_id";

    /**
     * Process-wide cache filled by getHolidays; the same list object is returned to every caller,
     * so sorting it anywhere reorders it for all of them.
     */
    private static ArrayList<Holiday> holidays;

    /**
     * Needed to open the SQL scripts from the app's assets during onCreate and onUpgrade.
     */
    private final Context context;

    public HolidaysDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Order matters: the tables must exist before the inserts, and the link rows come after
        // the holidays and names they pair.
        executeSQLFromFiles(db, new String[] {
                "db_create.txt",
                "insert_holidays.txt",
                "insert_names.txt",
                "insert_link_table.txt"
        });
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both version numbers are ignored, so every upgrade drops the tables and rebuilds them,
        // and no row survives a version change.
        executeSQLFromFiles(db, new String[] {
                "drop_tables.txt",
                "db_create.txt",
                "insert_holidays.txt",
                "insert_names.txt",
                "insert_link_table.txt"
        });
    }

    /**
     * Treats each line of each asset file as one complete statement for execSQL, so a statement
     * split across lines would not run as written. All files share one transaction:
     * setTransactionSuccessful is reached only after the last line of the last file, and
     * endTransaction in finally commits in that case and rolls back otherwise.
     */
    private void executeSQLFromFiles(SQLiteDatabase db, String files[]) {
        try {
            String line;
            db.beginTransaction();
            for (String file : files) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        context.getAssets().open(file), "UTF-8"));
                while ((line = reader.readLine()) != null) {
                    db.execSQL(line);
                }
                reader.close();
            }
            db.setTransactionSuccessful();
        } catch (SQLException se) {
            Log.e("Error creating tables.", se.toString());
            // Rethrown after logging so the open fails; the finally block still runs and rolls the
            // transaction back.
            throw se;
        }
        catch (IOException ie) {
            // A missing or unreadable asset is only logged; because setTransactionSuccessful was
            // skipped, the statements already run are rolled back.
            Log.e("Cannot open sql files.", ie.toString());
        }
        finally {
            db.endTransaction();
        }
    }

    public static ArrayList<Holiday> getHolidays(Context context) {
        // Reloads when nothing is cached or the cache is empty, so an empty holidays table is
        // queried again on every call.
        if (holidays == null || holidays.isEmpty()) {
            holidays = new ArrayList<Holiday>();
            HolidaysDb holidaysDbHelper = new HolidaysDb(context);
            SQLiteDatabase db = holidaysDbHelper.getReadableDatabase();

            Cursor cursor = db.query("holidays", new String[] {COL_H_ID, COL_H_HOLIDAY, COL_H_MONTH, COL_H_DAY, COL_H_IDENTIFIER},
                    null, null, null, null, null);

            // moveToFirst returns false on an empty cursor, so no row is read and the list stays
            // empty.
            for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow(COL_H_ID));
                String holiday = cursor.getString(cursor.getColumnIndexOrThrow(COL_H_HOLIDAY));
                int month = cursor.getInt(cursor.getColumnIndexOrThrow(COL_H_MONTH));
                int day = cursor.getInt(cursor.getColumnIndexOrThrow(COL_H_DAY));
                String identifier = cursor.getString(cursor.getColumnIndexOrThrow(COL_H_IDENTIFIER));
                Holiday h = new Holiday(id, holiday, month, day, identifier);
                holidays.add(h);
            }
            cursor.close();
            holidaysDbHelper.close();
        }
        return holidays;
    }

    /**
     * Returns the name strings linked to one holiday id, in the order SQLite yields them; an id
     * with no links gives an empty list.
     */
    public static ArrayList<String> getNames(Context context, int idHoliday) {
        ArrayList<String> names = new ArrayList<String>();

        HolidaysDb holidaysDbHelper = new HolidaysDb(context);

        SQLiteDatabase db = holidaysDbHelper.getReadableDatabase();

        // Joins names.id to link_table.name_id and filters on holiday_id; the id is bound to the ?
        // placeholder as a string.
        Cursor cursor = db.query("names join link_table on " + COL_N_ID + "=" + COL_L_NAME,
                new String[] {COL_N_NAME},
                COL_L_HOLIDAY + " = ?", new String[] {"" + idHoliday},
                null, null, null);

        for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndexOrThrow(COL_N_NAME)));
        }
        cursor.close();
        holidaysDbHelper.close();
        return names;
    }

    /**
     * Loads every row of the names table, including the raw info and ref values that
     * Name.getFullMeaning combines.
     */
    public static ArrayList<Name> getNames(Context context) {
        ArrayList<Name> names = new ArrayList<Name>();

        HolidaysDb holidaysDbHelper = new HolidaysDb(context);

        SQLiteDatabase db = holidaysDbHelper.getReadableDatabase();

        Cursor cursor = db.query("names",
                new String[] {COL_N_ID, COL_N_NAME, COL_N_INFO, COL_N_REF},
                null, null, null, null, null);

        for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndexOrThrow(COL_N_ID));
            String name = cursor.getString(cursor.getColumnIndexOrThrow(COL_N_NAME));
            String info = cursor.getString(cursor.getColumnIndexOrThrow(COL_N_INFO));
            int ref = cursor.getInt(cursor.getColumnIndexOrThrow(COL_N_REF));
            Name n = new Name(id, name, info, ref);
            names.add(n);
        }
        cursor.close();
        holidaysDbHelper.close();
        return names;
    }

    /**
     * Looks up the info text of one name by id. The loop keeps the last row's value, and a missing
     * row or null info yields an empty string, never null.
     */
    public static String getNameMeaning(Context context, int id) {
        HolidaysDb holidaysDbHelper = new HolidaysDb(context);

        SQLiteDatabase db = holidaysDbHelper.getReadableDatabase();

        Cursor cursor = db.query("names",
                new String[] {COL_N_INFO},
                COL_N_ID + " = ?", new String[] {"" + id},
                null, null, null);

        String info = null;
        for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
            info = cursor.getString(cursor.getColumnIndexOrThrow(COL_N_INFO));
        }
        cursor.close();
        holidaysDbHelper.close();
        if (info == null) {
            info = "";
        }
        return info;
    }

    /**
     * Collects the holiday ids linked to a name from link_table, then keeps the matching Holiday
     * objects from the shared cache, so the result follows the cache's current order.
     */
    public static ArrayList<Holiday> getNamesHoliday(Context context, int idName) {
        ArrayList<Integer> holidayIds = new ArrayList<Integer>();
        ArrayList<Holiday> holidays = new ArrayList<Holiday>();


        HolidaysDb holidaysDbHelper = new HolidaysDb(context);

        SQLiteDatabase db = holidaysDbHelper.getReadableDatabase();

        Cursor cursor = db.query("link_table",
                new String[] {COL_L_HOLIDAY},
                COL_L_NAME + " = ?", new String[] {"" + idName},
                null, null, null);


        for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
            int hId = cursor.getInt(cursor.getColumnIndexOrThrow(COL_L_HOLIDAY));
            // Ids of zero or below are dropped and repeated links are kept once, so each holiday
            // appears at most once.
            if (hId > 0 && !holidayIds.contains(hId)) {
                holidayIds.add(hId);
            }
        }
        cursor.close();
        // Closed before getHolidays runs, which opens its own helper on a cache miss.
        holidaysDbHelper.close();

        for (Holiday h : getHolidays(context)) {
            if (holidayIds.contains(h.getId())) {
                holidays.add(h);
            }
        }

        return holidays;
    }
}
