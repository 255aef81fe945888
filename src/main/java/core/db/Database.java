/*
 * Keeps one SQLite helper for "app.db" at version 1, and rebuilds it when AppContext.context's
 * application context is not the one it was made with. get is synchronized, so concurrent callers
 * share the helper, and it returns the writable database. Opening it the first time runs onCreate,
 * which builds the tables from raw/schema.sql; onUpgrade does nothing.
 */
package core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import core.AppContext;

import java.util.Scanner;

/**
 * The app's SQLite database, created from raw/schema.sql; one helper is shared until the
 * application changes.
 */
public class Database extends SQLiteOpenHelper
{
    private static Database instance;

    private final Context application;

    private Database(Context application)
    {
        super(application, "app.db", null, 1);
        this.application = application;
    }

    public static synchronized SQLiteDatabase get()
    {
        Context application = AppContext.context.getApplicationContext();

        // Compares by identity, not equals.
        if (instance == null || instance.application != application)
            instance = new Database(application);

        return instance.getWritableDatabase();
    }

    /**
     * Runs each statement of raw/schema.sql; statements end with ";".
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The resource is resolved by name at run time; a missing one gives 0, and openRawResource
        // then throws.
        int schema = application.getResources().getIdentifier("schema", "raw", application.getPackageName());

        try (Scanner scanner = new Scanner(application.getResources().openRawResource(schema), "UTF-8").useDelimiter(";"))
        {
            while (scanner.hasNext())
            {
                String statement = scanner.next().trim();

                // Skips the blank piece after the last ";" and any empty statement.
                if (! statement.isEmpty())
                    db.execSQL(statement);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
}
