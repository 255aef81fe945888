/*
 * Tests the help screen against the raw help resource it is built from. It checks one row per
 * item, that a tap expands and collapses a row's content and switches its icon, and that a long
 * press copies the content. Sharing as text lists every title but only the expanded row's content.
 * Sharing as an image fails with a toast until write permission is granted.
 */
package com.garvinor.bolsafamilia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.w3c.dom.Document;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The help items expand, collapse and copy; the screen shares as text or image.
 */
public class HelpTest extends AppTest
{
	private Document help;
	private TableLayout table;

	private void open() throws Exception
	{
		start();
		tapTile(2);
		// Parsed from the same resource the screen reads, so expected texts follow the data rather
		// than fixed strings.
		help=DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(activity.getResources().openRawResource(R.raw.help));
		table=activity.findViewById(R.id.tableLayout1);
	}

	private String text(String tag,int i)
	{
		return help.getElementsByTagName(tag).item(i).getTextContent().trim();
	}

	private int icon(View row)
	{
		// Robolectric's shadow records which drawable resource the image was created from, which
		// tells the more and less icons apart.
		return shadowOf(((ImageView)row.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void itemsExpandCollapseAndCopy() throws Exception
	{
		open();
		int total=help.getElementsByTagName("item").getLength();
		assertEquals(total,table.getChildCount());
		// Uses the last row, which relies on rows being added in item order.
		View row=table.getChildAt(total-1);
		assertEquals(text("title",total-1),((TextView)row.findViewById(R.id.textView1)).getText().toString());
		assertEquals(R.drawable.ic_more,icon(row));

		row.performClick();
		assertEquals(View.VISIBLE,row.findViewById(R.id.textView2).getVisibility());
		assertEquals(text("content",total-1),((TextView)row.findViewById(R.id.textView2)).getText().toString());
		assertEquals(R.drawable.ic_less,icon(row));
		row.performClick();
		assertEquals(View.GONE,row.findViewById(R.id.textView2).getVisibility());
		assertEquals(R.drawable.ic_more,icon(row));

		// A long press copies the content even while the row is collapsed.
		row.performLongClick();
		idle();
		ClipboardManager clipboard=(ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(text("content",total-1),clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(activity.getString(R.string.coreMessageContentCopied),toast());
	}

	@Test
	public void sharesTextWithExpandedContentAndImageOnlyWithPermission() throws Exception
	{
		open();
		// Only row 1 is expanded, so only its content appears in the expected text.
		table.getChildAt(1).performClick();
		int total=help.getElementsByTagName("item").getLength();
		StringBuilder expected=new StringBuilder(activity.getString(R.string.helpTotal,total)+"\n");
		// Each item adds a blank line, its title and, for row 1, its content. With two items this
		// gives total, blank, T0, blank, T1, C1; trim drops the final newline.
		for(int i=0; i!=total; i++) expected.append("\n").append(text("title",i)).append(i==1?"\n"+text("content",i):"").append("\n");
		assertEquals(expected.toString().trim(),CalendarTest.share(activity,0).getStringExtra(Intent.EXTRA_TEXT));

		// Without permission no chooser starts and the toast names the missing permission.
		assertNull(CalendarTest.share(activity,1));
		assertTrue(toast().contains("WRITE_EXTERNAL_STORAGE"));
		shadowOf(activity.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		assertEquals("image/jpeg",CalendarTest.share(activity,1).getType());
	}
}
