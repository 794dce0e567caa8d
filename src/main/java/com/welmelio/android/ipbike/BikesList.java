/*
 * Lists the bikes of the bike_info table by name and starts BikeEditor for them. onResume queries
 * every bike row in _id order and binds its name column to a one-line list row. A tap sends
 * ACTION_EDIT with that row's uri, and the new button sends ACTION_INSERT with the table uri, so
 * BikeEditor can tell a new bike from an existing one by the action.
 */
package com.welmelio.android.ipbike;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The list of bikes. A tap opens the bike in BikeEditor, the new button makes a new one.
 */
public class BikesList extends IpBikeBaseList {
    private static final Logger Logger = LoggerFactory.getLogger(BikesList.class);

    /**
     * The bike_info columns, in the order of BikeEditor's PROJECTION; callers read them by position.
     */
    public static final String[] PROJECTION = BikeEditor.PROJECTION;
    /**
     * A second name for the same array, not a copy.
     */
    public static final String[] BIKES_PROJECTION = PROJECTION;

    /**
     * Replaced on each resume; managedQuery ties the cursor's lifecycle to this activity.
     */
    private Cursor mCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bikes_list);
        HintsManager.DoHints(this, 1);

        Button newBt = (Button) findViewById(R.id.button_new_bike);
        newBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IpBikeApplication.clickFeedback(v);
                Intent intent = new Intent(Intent.ACTION_INSERT, IpBikeDbProvider.CONTENT_URI_BIKE_INFO);
                intent.setClass(mCtxt, BikeEditor.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        // Querying here rather than in onCreate means bikes added or renamed in BikeEditor appear
        // when the user comes back.
        mCursor = managedQuery(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, PROJECTION, null, null, "_id ASC");
        // The adapter binds only the name column to the row's text; the other projected columns
        // are there for code that reads them by position.
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, mCursor,
                new String[] { "name" }, new int[] { android.R.id.text1 }));
        super.onResume();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The list passes the row's _id as id, so the bike whose _id is 3 opens as
        // .../bike_info/3.
        Uri uri = ContentUris.withAppendedId(IpBikeDbProvider.CONTENT_URI_BIKE_INFO, id);
        Logger.debug("BikesList edit :{}", uri);
        Intent intent = new Intent(Intent.ACTION_EDIT, uri);
        intent.setClass(mCtxt, BikeEditor.class);
        startActivity(intent);
    }
}
