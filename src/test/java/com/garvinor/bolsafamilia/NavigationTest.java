/*
 * Walks the main menu from a started app. Tiles 0 to 3 each open a screen, recognised by one view
 * it contains. Back, or the home menu item for tile 2, returns to the grid where this is checked.
 * Back on the grid finishes the activity. Tile 4 and the share and about menu items start intents
 * or show a text screen.
 */
package com.garvinor.bolsafamilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

/**
 * The tiles and menu actions reach their screens or intents; back returns where
 * each screen's back handler says.
 */
public class NavigationTest extends AppTest
{
	@Test
	public void tilesOpenTheirScreensAndBackReturnsToTheMenu()
	{
		start();
		tapTile(0);
		assertNotNull(activity.findViewById(R.id.spinner1));
		activity.onBackPressed();
		idle();
		assertNotNull(activity.findViewById(R.id.gridView1));

		tapTile(1);
		assertNotNull(activity.findViewById(R.id.fab));
		activity.onBackPressed();
		// No grid check here; tile 2 is tapped straight after.
		idle();

		tapTile(2);
		assertNotNull(activity.findViewById(R.id.tableLayout1));
		clickMenu(android.R.id.home);
		assertNotNull(activity.findViewById(R.id.gridView1));

		tapTile(3);
		assertNotNull(activity.findViewById(R.id.spinner3));
		activity.onBackPressed();
		idle();
		assertNotNull(activity.findViewById(R.id.gridView1));

		// Back on the menu itself finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rateShareAndAbout()
	{
		start();
		tapTile(4);
		Intent rate=shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW,rate.getAction());
		assertEquals("market://details?id=com.garvinor.bolsafamilia",rate.getDataString());

		clickMenu(R.id.coreActionShareToFriend);
		Intent chooser=shadowOf(activity).getNextStartedActivity();
		// Sharing goes through a chooser; the actual SEND intent is its EXTRA_INTENT, and its text
		// ends with the store link.
		Intent send=chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND,send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.garvinor.bolsafamilia"));

		clickMenu(R.id.coreActionAbout);
		// About replaces the content with a single TextView holding the app name and version.
		TextView about=(TextView)((android.view.ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(activity.getString(R.string.app_name)+"\nVersão 1.0",about.getText().toString());
		activity.onBackPressed();
		idle();
		assertNotNull(activity.findViewById(R.id.gridView1));
	}
}
