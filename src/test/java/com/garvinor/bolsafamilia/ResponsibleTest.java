/*
 * Exercises the responsible list and the responsible view against rows seeded straight into the
 * database with store. row() asks the list's adapter for a new view at an index, so each call
 * reflects the adapter's current data. confirm presses the positive button of the latest alert.
 * The tests cover ordering and relative times, selection mode with its title count and select-all,
 * removal through the menu and through a row's own control, and the view's resume, beneficiary and
 * history tabs.
 */
package com.garvinor.bolsafamilia;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.garvinor.bolsafamilia.mvc.*;


import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The responsible list (selection, removal) and the responsible view.
 */
public class ResponsibleTest extends AppTest
{
	private View row(int index)
	{
		ListView list=activity.findViewById(R.id.listView1);
		// Passing null as convertView makes the adapter build a new row on each call.
		return list.getAdapter().getView(index,null,list);
	}

	private void confirm()
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private int count()
	{
		return new ResponsibleBD(new ResponsibleVO()).count();
	}

	@Test
	public void emptyListOffersAdd()
	{
		start();
		tapTile(1);
		// With no rows there is no list view, only the fab to add one.
		assertNull(activity.findViewById(R.id.listView1));
		activity.findViewById(R.id.fab).performClick();
		idle();
		assertNotNull(activity.findViewById(R.id.editText1));
	}

	@Test
	public void listShowsNewestFirstAndOpensTheView()
	{
		start();
		// Exactly 3 days, and 30 s short of 4 hours: elapsed time is counted to the second.
		store("1234567890","Bia","Liberado","",now()-3*86400);
		store("12345678901","Ana","Liberado","",now()-4*3600+30);
		tapTile(1);
		View first=row(0);
		// Ana, saved more recently, comes first; an 11-digit NIS is shown grouped 3.5.2-1, while a
		// 10-digit one is shown as plain digits.
		assertEquals("Ana",text(first,R.id.textView1));
		assertEquals("123.45678.90-1",text(first,R.id.textView2));
		// 14370 s ago shows as 3 hours, so partial hours are dropped.
		assertEquals("há 3 horas",text(first,R.id.textView3));
		View second=row(1);
		assertEquals("1234567890",text(second,R.id.textView2));
		assertEquals("há 3 dias",text(second,R.id.textView3));

		// Clicking the row opens that responsible's view.
		second.performClick();
		idle();
		assertEquals("Bia",((TextView)activity.findViewById(R.id.viewGroup1).findViewById(R.id.textView1)).getText().toString());
	}

	@Test
	public void selectionCountsSelectsAllAndRemovesTheChecked()
	{
		start();
		store("12345678901","Ana","Liberado","",now()-30);
		store("12345678902","Bia","Liberado","",now()-20);
		store("12345678903","Caio","Liberado","",now()-10);
		tapTile(1);
		CheckBox all=activity.findViewById(R.id.checkBox1);
		View bar=activity.findViewById(R.id.viewGroup1);
		// Checkboxes stay hidden until selection mode starts.
		assertEquals(View.GONE,row(0).findViewById(R.id.checkBox1).getVisibility());

		// A long click enters selection mode with that row checked: the title becomes the count,
		// the bar shows and every row's checkbox appears.
		row(0).performLongClick();
		idle();
		assertEquals("1",activity.getTitle().toString());
		assertEquals(View.VISIBLE,bar.getVisibility());
		assertEquals(View.VISIBLE,row(1).findViewById(R.id.checkBox1).getVisibility());
		// Select-all checks all three; clicking it again clears the selection and leaves selection
		// mode, restoring the list title.
		all.performClick();
		assertEquals("3",activity.getTitle().toString());
		all.performClick();
		assertEquals(View.GONE,bar.getVisibility());
		assertEquals(activity.getString(R.string.employeeListTitle),activity.getTitle().toString());

		// Newest first puts Caio at row 0, so this selects Bia and Ana, and removing them leaves
		// only Caio.
		row(1).performLongClick();
		((CheckBox)row(2).findViewById(R.id.checkBox1)).performClick();
		assertEquals("2",activity.getTitle().toString());
		clickMenu(R.id.coreActionRemove);
		confirm();
		assertEquals(activity.getString(R.string.removeOk),toast());
		assertEquals(1,count());
		assertEquals("Caio",new ResponsibleBD(new ResponsibleVO()).value().get("title").toString());

		// The first back only leaves selection mode and hides the bar; the second returns to the
		// menu.
		row(0).performLongClick();
		activity.onBackPressed();
		idle();
		assertEquals(View.GONE,activity.findViewById(R.id.viewGroup1).getVisibility());
		activity.onBackPressed();
		idle();
		assertNotNull(activity.findViewById(R.id.gridView1));
	}

	@Test
	public void rowDeleteControlRemovesThatOne()
	{
		start();
		store("12345678901","Ana","Liberado","",now()-30);
		store("12345678902","Bia","Liberado","",now()-20);
		tapTile(1);
		// Each row's own viewGroup1 is its delete control; row 1 is Ana, the older one, so Bia is
		// left.
		row(1).findViewById(R.id.viewGroup1).performClick();
		confirm();
		assertEquals(activity.getString(R.string.removeOk),toast());
		assertEquals(1,count());
		assertEquals("Bia",text(row(0),R.id.textView1));
	}

	@Test
	public void viewShowsResumeTabsAndMarksViewed()
	{
		start();
		// The history string holds one payment per line, as month//value.
		int id=store("12345678901","Ana","Bloqueado","01/2024//R$ 10,00\n02/2024//R$ 20,00",1000).get("id").asInt();
		// responsibleId links each beneficiary to the row just stored.
		new BeneficiaryBD(new BeneficiaryVO().set("responsibleId",id).set("title","Lia").set("status","Liberado").set("city","Crato").set("state","CE")).save();
		new BeneficiaryBD(new BeneficiaryVO().set("responsibleId",id).set("title","Rui").set("status","Cancelado").set("city","Crato").set("state","CE")).save();
		tapTile(1);
		row(0).performClick();
		idle();

		ViewGroup resume=activity.findViewById(R.id.viewGroup1);
		assertEquals("123.45678.90-1",text(resume,R.id.textView2));
		assertEquals("Bolsa",text(resume,R.id.textView3));
		TextView status=resume.findViewById(R.id.textView4);
		assertEquals("Bloqueado",status.getText().toString());
		// Bloqueado is coloured statusBlocked, Liberado statusOk and Cancelado statusSuspended.
		assertEquals(activity.getColor(R.color.statusBlocked),status.getCurrentTextColor());
		TableLayout table=activity.findViewById(R.id.tableLayout1);
		// A header row plus one row per beneficiary.
		assertEquals(3,table.getChildCount());
		assertEquals("Lia",text(table.getChildAt(1),R.id.textView1));
		assertEquals(activity.getColor(R.color.statusOk),((TextView)table.getChildAt(1).findViewById(R.id.textView3)).getCurrentTextColor());
		assertEquals(activity.getColor(R.color.statusSuspended),((TextView)table.getChildAt(2).findViewById(R.id.textView3)).getCurrentTextColor());
		// Opening the view stamps timeLastOn with the current time, replacing the 1000 given to
		// store.
		assertTrue(new ResponsibleBD(new ResponsibleVO()).value().get("timeLastOn").asInt()>now()-60);

		((ViewGroup)activity.findViewById(R.id.coreViewGroupTab)).getChildAt(1).performClick();
		idle();
		table=activity.findViewById(R.id.tableLayout1);
		assertEquals(2,table.getChildCount());
		assertEquals("R$ 20,00",text(table.getChildAt(1),R.id.textView2));

		activity.onBackPressed();
		idle();
		// Back returns to the list, not to the menu.
		assertNotNull(activity.findViewById(R.id.listView1));
	}

	@Test
	public void emptyHistoryShowsTheEmptyLayout()
	{
		start();
		store("12345678901","Ana","Liberado","",now());
		tapTile(1);
		row(0).performClick();
		idle();
		((ViewGroup)activity.findViewById(R.id.coreViewGroupTab)).getChildAt(1).performClick();
		idle();
		ViewGroup content=activity.findViewById(R.id.viewGroup2);
		// An empty history string shows the historyEmpty text in place of a table.
		assertEquals(activity.getString(R.string.historyEmpty),((TextView)content.getChildAt(0)).getText().toString());
	}
}
