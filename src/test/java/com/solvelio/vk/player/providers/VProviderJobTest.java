/*
 * Feeds JSON through VParser, whose listener inserts each parsed row through the ContentResolver.
 * The test then reads, updates and deletes rows under VProvider.CONTENT_URI, with the table name
 * as the last path segment. The column helper queries a single column sorted by itself, so each
 * expected list is in ascending order.
 */
package com.solvelio.vk.player.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.solvelio.vk.player.AppTestRunner;
import com.solvelio.vk.player.Host;
import com.solvelio.vk.player.parsers.VParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

/** J33: VProvider, reached through the resolver on its authority, keeps rows in DBHelper's tables. */
@RunWith(AppTestRunner.class)
public class VProviderJobTest {
    private final ContentResolver mResolver = Host.app().getContentResolver();

    @Test
    public void parsedRowsAreInsertedQueriedUpdatedAndDeleted() throws Exception {
        VParser parser = new VParser();
        // The listener receives each parsed row together with its target URI, and inserting
        // through the resolver routes both to VProvider.
        parser.setListener((values, uri) -> mResolver.insert(uri, values));
        parser.parseUsersArray(new JSONArray("[{\"uid\":8,\"first_name\":\"Bo\",\"last_name\":\"Kim\"}]"));
        parser.parseFriendsArray(new JSONArray("[{\"uid\":7,\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"photo_rec\":\"p.jpg\"}]"));
        // only a friend is in the friends view, its full name made from the user row
        assertEquals(List.of("Ann Lee"), names("friends"));
        // Sorted by first_name, so Ann comes before Bo whatever order the rows were inserted in.
        assertEquals(List.of("Ann", "Bo"), column("users", "first_name"));

        ContentValues rename = new ContentValues();
        rename.put("first_name", "Anna");
        // A user's uid becomes the row's _id, so selecting _id 7 renames Ann; the friends view
        // then reflects the users row.
        assertEquals(1, mResolver.update(uri("users"), rename, "_id=?", new String[] {"7"}));
        assertEquals(List.of("Anna Lee"), names("friends"));
        assertEquals(1, mResolver.delete(uri("users"), "_id=?", new String[] {"8"}));
        assertEquals(List.of("Anna"), column("users", "first_name"));
        // a comments reply with no comments still brings its users
        parser.parseCommentsArray(new JSONObject("{\"comments\":[],\"users\":[{\"uid\":9,\"first_name\":\"Cy\",\"last_name\":\"Ng\"}]}"), 5);
        assertEquals(List.of("Anna", "Cy"), column("users", "first_name"));

        // Deleting on the clear path empties the users table.
        mResolver.delete(uri("clear"), null, null);
        assertEquals(List.of(), column("users", "first_name"));
        // Only deletion is defined for clear; a query on it throws IllegalArgumentException, which
        // the test expects.
        try {
            mResolver.query(uri("clear"), null, null, null, null);
            fail("clear is not a table");
        } catch (IllegalArgumentException expected) {
        }
    }

    private static Uri uri(String table) {
        return Uri.withAppendedPath(VProvider.CONTENT_URI, table);
    }

    private List<String> names(String table) {
        return column(table, "full_name");
    }

    private List<String> column(String table, String name) {
        List<String> values = new ArrayList<String>();
        // Try-with-resources closes the cursor even if reading fails, and passing the column as
        // the sort order makes the result ascending.
        try (Cursor c = mResolver.query(uri(table), new String[] {name}, null, null, name)) {
            while (c.moveToNext())
                values.add(c.getString(0));
        }
        return values;
    }
}
