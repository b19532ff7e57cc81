/*
 * Shows the message of one beacon, read from DBAdapter by the id in the intent's KEY_ID extra.
 * When the beacon has a redirect, a button opens it and closes this screen.
 */
package com.torbevio;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * A beacon's message, from the beacons' database; its redirect opened on request.
 */
public class BeaconsDisplay extends Activity {

	private String redirect;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.beacons_display);

		DBAdapter db = new DBAdapter(this);
		db.open();
		// A missing extra gives -1.
		Cursor c = db.getBeaconDetails(getIntent().getIntExtra(DBAdapter.KEY_ID, -1));
		// With no row for the id, the message stays empty and redirect stays null, so the button
		// below is hidden.
		if (c.moveToFirst()) {
			((TextView) findViewById(R.id.beacon_message)).setText(c.getString(c.getColumnIndex(DBAdapter.KEY_MESSAGE)));
			redirect = c.getString(c.getColumnIndex(DBAdapter.KEY_REDIRECT));
		}
		// The cursor and the database are closed as soon as the two values are read.
		c.close();
		db.close();

		View open = findViewById(R.id.beacon_redirect);
		open.setVisibility(TextUtils.isEmpty(redirect) ? View.GONE : View.VISIBLE);
		open.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing after the view is started keeps this screen off the back stack.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
				finish();
			}
		});
	}
}
