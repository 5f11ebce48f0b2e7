/*
 * Serves recipe search suggestions to the system search framework. A static UriMatcher maps the
 * suggestion query paths to name lookups and the shortcut paths to lookups by id, and query passes
 * these to the RecipeDao created in onCreate. Insert, update and delete change nothing and return
 * neutral values.
 */
package de.brarovo.Kochbuch;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import app.database.RecipeDao;

public class RezepteProvider extends ContentProvider {

    /**
     * Match codes returned by uriMatcher. Each path maps to the same code with or without a
     * trailing segment.
     */
    private static final int SEARCH_WORDS = 0;
    private static final int GET_WORD = 1;

    private static final UriMatcher uriMatcher = buildUriMatcher();
    private RecipeDao database;

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI("de.brarovo.Kochbuch.RezepteProvider", SearchManager.SUGGEST_URI_PATH_QUERY,SEARCH_WORDS);
        matcher.addURI("de.brarovo.Kochbuch.RezepteProvider", SearchManager.SUGGEST_URI_PATH_QUERY+"/*",SEARCH_WORDS);

        matcher.addURI("de.brarovo.Kochbuch.RezepteProvider", SearchManager.SUGGEST_URI_PATH_SHORTCUT,GET_WORD);
        matcher.addURI("de.brarovo.Kochbuch.RezepteProvider", SearchManager.SUGGEST_URI_PATH_SHORTCUT+"/*",GET_WORD);
        return matcher;
    }
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)){
            case SEARCH_WORDS:
                return SearchManager.SUGGEST_MIME_TYPE;
            case GET_WORD:
                return "vnd.android.cursor.item/vnd.android.search.suggest";
           default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

    }
    @Override
    public boolean onCreate() {
        database = new RecipeDao(getContext());
        return false;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        switch (uriMatcher.match(uri)){
            case SEARCH_WORDS:
                // The search text comes from selectionArgs[0], not from the Uri's trailing
                // segment. Without selection arguments the query fails with
                // IllegalArgumentException.
                if (selectionArgs == null) {
                    throw new IllegalArgumentException(
                            "selectionArgs must be provided for the Uri: " + uri);
                }
                return database.querySuggestionsByName(selectionArgs[0]);
            case GET_WORD:
                // The last path segment must be the numeric recipe id: for example, the shortcut
                // path followed by /42 looks up id 42. For the bare shortcut path the segment is
                // the path name itself, so Long.parseLong throws NumberFormatException.
                return database.querySuggestionById(Long.parseLong(uri.getLastPathSegment()));
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
