/*
 * Exercises the core screen library with bare views and a renderer that reuses a given root or
 * makes a TextView. It covers TableBuilder in its default and CELL modes, ListBuilder and
 * SpinnerBuilder, LoadingScreen hiding the action bar until ready, and ServiceRepeater with no
 * interval. states supplies the same three empty items to every builder.
 */
package core.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garvinor.bolsafamilia.AppTest;
import com.garvinor.bolsafamilia.R;

import core.service.Service;
import core.ui.adapter.ItemRenderer;
import core.ui.adapter.ListBuilder;
import core.ui.adapter.SpinnerBuilder;
import core.ui.adapter.TableBuilder;
import core.ui.adapter.ViewState;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

/**
 * The screen library's builders, loading screen and repeater with their defaults.
 */
public class CoreUiTest extends AppTest
{
	/**
	 * Returns the holder's root when it has one, otherwise a new TextView, so every item yields a
	 * view.
	 */
	private final ItemRenderer cell=(sender,holder)->holder.getRoot()!=null?holder.getRoot():new TextView(activity);
	private final ViewState[] states={new ViewState(),new ViewState(),new ViewState()};

	@Before
	public void setUp()
	{
		start();
	}

	@Test
	public void tableBuildsCellsWithNoLayoutsOrColumnsGiven()
	{
		TableLayout table=new TableLayout(activity);
		new TableBuilder(table).setItems(states).setViewListener(cell).build();
		// With no layout or column count given, all three items go into a single TableRow.
		assertEquals(1,table.getChildCount());
		assertEquals(3,((TableRow)table.getChildAt(0)).getChildCount());

		// In CELL mode with 0, the three items give three rows.
		new TableBuilder(table).setItems(states).withMode(TableBuilder.Mode.CELL,0,cell).build();
		assertEquals(3,table.getChildCount());
	}

	@Test
	public void listAndSpinnerShowTheirItems()
	{
		ListView list=new ListView(activity);
		ListBuilder adapter=new ListBuilder(list).setItems(states[0]).setLayout(0,cell).build();
		// Built with one item and then given three; the list sees the new count.
		adapter.setItems(states);
		assertEquals(3,list.getCount());

		Spinner spinner=new Spinner(activity);
		new SpinnerBuilder(spinner).setItems(Arrays.asList(states)).build();
		// The spinner adapter, built with no renderer, still returns a view.
		assertNotNull(spinner.getAdapter().getView(0,null,spinner));
	}

	@Test
	public void loadingScreenShowsItsLayoutWithoutTheActionBar()
	{
		// Until awaitReady, the action bar is hidden and the given layout fills the screen.
		LoadingScreen screen=new LoadingScreen(R.layout.screen_help_view,1,true);
		screen.create();
		assertNotNull(activity.findViewById(R.id.coreScrollView));
		assertFalse(activity.getActionBar().isShowing());
		// awaitReady followed by idle brings the action bar back.
		screen.awaitReady();
		idle();
		assertTrue(activity.getActionBar().isShowing());
	}

	@Test
	public void repeaterWithNoIntervalStartsTheServiceOnce()
	{
		Application app=activity.getApplication();
		// Cleared so that the next started service is the one the repeater starts.
		shadowOf(app).clearStartedServices();
		// With a null interval the repeater starts Service immediately.
		ServiceRepeater.getInstance().setInterval(null).start();
		Intent started=shadowOf(app).getNextStartedService();
		assertEquals(Service.class.getName(),started.getComponent().getClassName());
	}
}
