/*
 * Hosts the app's screens as inner classes of a single fragment: a home grid, a payment calendar
 * looked up by a final digit, a list, add and detail flow for responsibles identified by NIS, a
 * help list and a benefit calculator. Each screen object is created by its getter on first use,
 * and its show() first sets a layout and then wires views through the fragment's shared
 * viewFinder, toolbar, action menu and back handler. Screens hand control to each other by route
 * name through AppContext.getNavigator(), sometimes passing a day, an id or a BenefitCalculator
 * along. Importing, syncing and status notifications run inside BackgroundTask callbacks, and
 * ValueFormatter supplies the shared formatting for NIS numbers, currency, elapsed time, status
 * colours and row striping.
 */
package com.garvinor.bolsafamilia;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garvinor.bolsafamilia.benefit.BenefitCalculator;
import com.garvinor.bolsafamilia.benefit.BenefitLimits;
import com.garvinor.bolsafamilia.benefit.ResponsibleImporter;
import com.garvinor.bolsafamilia.mvc.BeneficiaryBD;
import com.garvinor.bolsafamilia.mvc.BeneficiaryVO;
import com.garvinor.bolsafamilia.mvc.ResponsibleBD;
import com.garvinor.bolsafamilia.mvc.ResponsibleVO;

import core.BackgroundTask;
import core.TaskFailure;
import core.mvc.ValueBase;
import core.db.OrderBy;
import core.net.Connectivity;
import core.storage.FileStorage;
import core.storage.XmlDocument;
import core.AppContext;
import core.ui.BackHandler;
import core.ui.BaseFragment;
import core.ui.NavigationButton;
import core.ui.NotificationBuilder;
import core.ui.ViewFinder;
import core.ui.adapter.ItemHolder;
import core.ui.adapter.ItemRenderer;
import core.ui.adapter.ListBuilder;
import core.ui.adapter.SpinnerBuilder;
import core.ui.adapter.TableBuilder;
import core.ui.adapter.ViewState;
import core.ui.dialog.ConfirmDialog;
import core.ui.menu.MenuListener;
import core.g.FileUtils;
import core.g.FormattedField;
import core.g.ShareHelper;
import core.g.StringUtils;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AppFragment extends BaseFragment
{
	/**
	 * Every screen and helper field starts null and is filled by its getter on first request, then
	 * kept for the fragment's lifetime, so per-screen state such as the calendar day, the chosen
	 * detail tab, the loaded responsible or the calculation survives between visits to that
	 * screen.
	 */
	private MainMenuScreen mainMenuScreen;
	private CalendarFormScreen calendarFormScreen;
	private CalendarViewScreen calendarViewScreen;
	private NotificationHelper notificationHelper;
	private ResponsibleListScreen responsibleListScreen;
	private ResponsibleAddScreen responsibleAddScreen;
	private ResponsibleViewScreen responsibleViewScreen;
	private HelpScreen helpScreen;
	private CalculatorFormScreen calculatorFormScreen;
	private CalculatorViewScreen calculatorViewScreen;
	private MainActions mainActions;
	private ValueFormatter formatter;

	protected MainMenuScreen getMainMenuScreen()
	{
		if(mainMenuScreen==null) mainMenuScreen=new MainMenuScreen();
		return mainMenuScreen;
	}

	protected CalendarFormScreen getCalendarFormScreen()
	{
		if(calendarFormScreen==null) calendarFormScreen=new CalendarFormScreen();
		return calendarFormScreen;
	}

	protected CalendarViewScreen getCalendarViewScreen()
	{
		if(calendarViewScreen==null) calendarViewScreen=new CalendarViewScreen();
		return calendarViewScreen;
	}

	protected NotificationHelper getNotificationHelper()
	{
		if(notificationHelper==null) notificationHelper=new NotificationHelper();
		return notificationHelper;
	}

	protected MainActions getMainActions()
	{
		if(mainActions==null) mainActions=new MainActions();
		return mainActions;
	}

	protected ValueFormatter getFormatter()
	{
		if(formatter==null) formatter=new ValueFormatter();
		return formatter;
	}

	protected ResponsibleListScreen getResponsibleListScreen()
	{
		if(responsibleListScreen==null) responsibleListScreen=new ResponsibleListScreen();
		return responsibleListScreen;
	}

	protected ResponsibleAddScreen getResponsibleAddScreen()
	{
		if(responsibleAddScreen==null) responsibleAddScreen=new ResponsibleAddScreen();
		return responsibleAddScreen;
	}

	protected ResponsibleViewScreen getResponsibleViewScreen()
	{
		if(responsibleViewScreen==null) responsibleViewScreen=new ResponsibleViewScreen();
		return responsibleViewScreen;
	}

	protected HelpScreen getHelpScreen()
	{
		if(helpScreen==null) helpScreen=new HelpScreen();
		return helpScreen;
	}

	protected CalculatorFormScreen getCalculatorFormScreen()
	{
		if(calculatorFormScreen==null) calculatorFormScreen=new CalculatorFormScreen();
		return calculatorFormScreen;
	}

	protected CalculatorViewScreen getCalculatorViewScreen()
	{
		if(calculatorViewScreen==null) calculatorViewScreen=new CalculatorViewScreen();
		return calculatorViewScreen;
	}

	/**
	 * Groups the overflow menu wiring with the background refresh; startSync checks isSyncDue
	 * before creating a task, and syncResponsibles checks it again inside the task, so the stored
	 * sync time only advances when the device is online and the interval has passed at the moment
	 * the work runs.
	 */
	protected class MainActions
	{
		/**
		 * Registers handlers for the rate, share-app and about actions on the activity's menu
		 * builder, then switches the navigation button to its back style.
		 */
		protected void bindMenuActions()
		{
			getMainActivity().getMenuBuilder().
				addItem(R.id.coreActionRate,new MenuListener()
				{
					@Override
					public void onMenuItem(Object sender,MenuItem menuItem)
					{
						getMainActivity().rateApp();
					}
				}).
				addItem(R.id.coreActionShareToFriend,new MenuListener()
				{
					@Override
					public void onMenuItem(Object sender,MenuItem menuItem)
					{
						getShareHelper().shareApp();
					}
				}).
				addItem(R.id.coreActionAbout,new MenuListener()
				{
					@Override
					public void onMenuItem(Object sender,MenuItem menuItem)
					{
						AppContext.getNavigator().go("about");
					}
				});

			getMainActivity().getNavigation().setType(NavigationButton.Type.BACK);
		}

		/**
		 * Asks ResponsibleImporter for the responsibles whose data changed and posts one status
		 * notification for each, and only afterwards stores the current second under
		 * "lastAutoUpdateSync", so the next interval is measured from the end of this pass; an
		 * empty result still advances the stored time.
		 */
		protected void syncResponsibles()
		{
			if(isSyncDue())
			{
				ResponsibleImporter responsibleImporter=new ResponsibleImporter();
				ArrayList<ResponsibleVO> changed=responsibleImporter.findChangedResponsibles();

				for(ResponsibleVO responsible: changed)
				{
					getNotificationHelper().showStatusNotification(responsible);
				}

				getPreferences().put("lastAutoUpdateSync",getFormatter().currentTimestamp());
			}
		}

		/**
		 * Pending reminders are posted before the import runs; when reached through startSync,
		 * both happen inside the task's work callback rather than on the caller.
		 */
		protected void refreshAll()
		{
			getNotificationHelper().notifyPending();
			syncResponsibles();
		}

		/**
		 * The due check runs before any task is created, so nothing is spawned while offline or
		 * too early; the method returns this so calls can be chained.
		 */
		protected MainActions startSync()
		{
			if(isSyncDue())
			{
				BackgroundTask task=new BackgroundTask();

				task.setWorkCallback(new BackgroundTask.WorkCallback()
				{
					@Override
					public void onWork(Object sender,BackgroundTask.TaskHandle handle)
					{
						refreshAll();
					}
				});

				task.execute();
			}

			return this;
		}

		/**
		 * Due only when connected and the stored last-sync second plus the interval has been
		 * reached. The interval is read in hours from BenefitLimits.maxTeenagers and turned into
		 * seconds: if that field held 2 and the last sync was at 10000, the next sync is
		 * 10000+7200=17200, so a check at 17199 returns false and one at 17200 returns true.
		 */
		private boolean isSyncDue()
		{
			boolean result=false;

			Connectivity connectivity=new Connectivity();

			if(connectivity.isConnected())
			{
				int timeLastSync=getPreferences().get("lastAutoUpdateSync").asInt();
				int timeNow=getFormatter().currentTimestamp();
				// the interval is given in hours
				int timeNextSync=BenefitLimits.maxTeenagers*60*60+timeLastSync;
				result=timeNextSync<=timeNow;
			}

			return result;
		}
	}

	/**
	 * Home screen: hides the share, submit, refresh and remove actions, shows no home arrow and
	 * fills a grid with six tiles, four leading to other routes and two to the rate and about
	 * actions.
	 */
	protected class MainMenuScreen
	{
		protected void show()
		{
			setLayout(R.layout.screen_main);
			getToolbar().setDisplayHome(false).setTitle("");
			getActionMenu().beginMenu().hideItems(R.id.coreActionShare,R.id.coreActionSubmit,R.id.coreActionRefresh,R.id.coreActionRemove).commit();
			// A null back handler is set here, while the other screens each install one that leads
			// to another screen.
			setBackHandler(null);
			buildItems();
		}

		/**
		 * Each ViewState carries a string resource id under "title", a drawable id under "image"
		 * and a click listener under "action"; the renderer reads them back with asInt and
		 * asObject, so these keys and value types must stay in step with the renderer below.
		 */
		private void buildItems()
		{
			List<ViewState> items=new ArrayList<ViewState>();
			items.add(new ViewState().put("title",R.string.mainCalendar).put("image",R.drawable.ic_main_calendar).put("action",new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AppContext.getNavigator().go("calendarForm");
				}
			}));
			items.add(new ViewState().put("title",R.string.mainBalance).put("image",R.drawable.ic_main_balance).put("action",new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AppContext.getNavigator().go("responsibleList");
				}
			}));
			items.add(new ViewState().put("title",R.string.mainHelp).put("image",R.drawable.ic_main_help).put("action",new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AppContext.getNavigator().go("helpView");
				}
			}));
			items.add(new ViewState().put("title",R.string.mainCalculator).put("image",R.drawable.ic_main_calculator).put("action",new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AppContext.getNavigator().go("calculatorForm");
				}
			}));
			items.add(new ViewState().put("title",R.string.coreActionRate).put("image",R.drawable.ic_main_rate_us).put("action",new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					getMainActivity().rateApp();
				}
			}));
			items.add(new ViewState().put("title",R.string.coreActionAbout).put("image",R.drawable.ic_main_about).put("action",new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AppContext.getNavigator().go("about");
				}
			}));

			new ListBuilder(R.id.gridView1).
				setItems(items).
				setLayout(R.layout.component_main_item,new ItemRenderer()
				{
					@Override
					public View render(Object sender,ItemHolder holder)
					{
						holder.finder.imageView(R.id.imageView1).setImageResource(holder.getState().get("image").asInt());
						holder.finder.textView(R.id.textView1).setText(holder.getState().get("title").asInt());
						// The stored listener is attached to the tile's root view, so a tap
						// anywhere on the tile triggers it.
						holder.getRoot().setOnClickListener((View.OnClickListener)holder.getState().get("action").asObject());

						return holder.getRoot();
					}
				}).
				build();
		}
	}

	/**
	 * Form for picking a final digit; both the toolbar submit action and the on-screen submit
	 * button call submit(), and back always leads to the "main" route.
	 */
	protected class CalendarFormScreen
	{
		protected void show()
		{
			setLayout(R.layout.screen_calendar_form);
			getToolbar().setDisplayHome(true).setTitle("");
			getActionMenu().beginFormMenu().showItem(R.id.coreActionSubmit).addItem(R.id.coreActionSubmit,new MenuListener()
			{
				@Override
				public void onMenuItem(Object sender,MenuItem item)
				{
					submit();
				}
			}).commit();
			setBackHandler(new BackHandler.Callback()
			{
				@Override
				public void onBack(Object sender)
				{
					AppContext.getNavigator().go("main");
				}
			});
			viewFinder.button(R.id.coreButtonSubmit).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					submit();
				}
			});

			fillSpinner();
		}

		/**
		 * Builds one spinner state per entry of R.array.calendarLastDigit, rendering its "title"
		 * in both the closed view and the dropdown, then restores the position saved under
		 * "calendarSpinnerIndex" so the previous choice is preselected.
		 */
		private void fillSpinner()
		{
			List<ViewState> items=new ArrayList<ViewState>();

			for(String item: getAppResources().getStringArray(R.array.calendarLastDigit))
			{
				ViewState state=new ViewState();

				state.put("title",item);

				items.add(state);
			}

			new SpinnerBuilder(R.id.spinner1).
				setItems(items).
				setLayout(R.layout.component_calendar_spinner_item,new ItemRenderer()
					{
						@Override
						public View render(Object sender,ItemHolder holder)
						{
							holder.finder.textView(android.R.id.text1).setText(holder.getState().get("title").toString());

							return holder.getRoot();
						}
					}).
				setDropdown(android.R.layout.simple_spinner_dropdown_item,new ItemRenderer()
					{
						@Override
						public View render(Object sender,ItemHolder holder)
						{
							holder.finder.textView(android.R.id.text1).setText(holder.getState().get("title").toString());

							return holder.getRoot();
						}
					}).
				build();

			viewFinder.spinner(R.id.spinner1).setSelection(getPreferences().get("calendarSpinnerIndex").asInt());
		}

		/**
		 * The position is saved only after validation passes; the selected title is parsed as an
		 * integer and passed as the argument of the "calendarView" route, so every entry after the
		 * first must be a plain number or parseInt throws.
		 */
		private void submit()
		{
			if(isValid())
			{
				getPreferences().put("calendarSpinnerIndex",viewFinder.spinner(R.id.spinner1).getSelectedItemPosition());
				Integer day=Integer.parseInt(((ViewState)viewFinder.spinner(R.id.spinner1).getSelectedItem()).get("title").toString());
				AppContext.getNavigator().go("calendarView",day);
			}
		}

		/**
		 * Position 0 is refused with an error message, so the first array entry never counts as a
		 * choice and never reaches parseInt in submit().
		 */
		private boolean isValid()
		{
			boolean result=true;

			if(viewFinder.spinner(R.id.spinner1).getSelectedItemPosition()==0)
			{
				getNotifier().show(R.string.errorCalendarFormNotSetted);
				result=false;
			}

			return result;
		}
	}

	/**
	 * Shows the payment dates for the chosen digit, with past dates drawn differently from
	 * upcoming ones, and lets the user share them as text.
	 */
	protected class CalendarViewScreen
	{
		private int day;
		private XmlDocument calendarDocument;
		private TableBuilder table;

		/**
		 * The XML is parsed once, when the getter first creates this screen; later visits reuse
		 * the same document and only rebuild the table for the current day.
		 */
		protected CalendarViewScreen()
		{
			loadCalendar();
		}

		/**
		 * The table is built before the intro text is set; both are read back later by
		 * buildShareText.
		 */
		protected void show()
		{
			setLayout(R.layout.screen_calendar_view);
			getToolbar().setDisplayHome(true).setTitle("");
			getActionMenu().
				beginMenu().
				hideItems(R.id.coreActionSubmit,R.id.coreActionRefresh,R.id.coreActionRemove).
				addItem(R.id.coreActionShare,new MenuListener()
				{
					@Override
					public void onMenuItem(Object sender,MenuItem item)
					{
						share();
					}
				}).
				commit();
			setBackHandler(new BackHandler.Callback()
			{
				@Override
				public void onBack(Object sender)
				{
					AppContext.getNavigator().go("calendarForm");
				}
			});

			buildTable();
			// The intro text formats the chosen digit into R.string.calendarViewText and becomes
			// the first line of the shared message.
			viewFinder.textView(R.id.textView1).setText(getAppResources().getString(R.string.calendarViewText,getDay()));
		}

		/**
		 * Hands ShareHelper.runAround two tasks: one builds and sends the text, the other records
		 * the scroll view's fillViewport flag, registers listeners that set it to false on success
		 * or put the recorded value back on error, and then calls finish on the helper.
		 */
		private void share()
		{
			getShareHelper().runAround
			(
				new Task(){@Override public void run(){buildShareText();}},
				new Task()
				{
					@Override
					public void run()
					{
						final boolean oldValue=viewFinder.scrollView(R.id.coreScrollView).isFillViewport();

						getShareHelper().withListeners
						(
							new ShareHelper.SuccessListener(){@Override public void onSuccess(Object sender,ShareHelper.SuccessResult result){viewFinder.scrollView(R.id.coreScrollView).setFillViewport(false);}},
							new ShareHelper.ErrorListener(){@Override public void onError(Object sender,ShareHelper.ErrorResult result){viewFinder.scrollView(R.id.coreScrollView).setFillViewport(oldValue);}}
						);

						getShareHelper().finish();
					}
				}
			);
		}

		/**
		 * Joins the intro text, a blank line and the "text" value of each table state, the header
		 * row included, one per line; trailing whitespace is trimmed before sharing under the
		 * calendar title.
		 */
		private void buildShareText()
		{
			StringBuilder shareText=new StringBuilder();
			shareText.append(viewFinder.textView(R.id.textView1).getText().toString()).append("\n").append("\n");

			for(ViewState state: getTable())
			{
				shareText.append(state.get("text").toString()).append("\n");
			}

			getShareHelper().shareWithTitle(shareText.toString().trim(),R.string.mainCalendar);
		}

		/**
		 * Builds a header for the document's year, then scans items 1 to total (the XML paths are
		 * 1-based, hence currentItem+1) and keeps the items whose "lastNumber" equals the chosen
		 * digit as text, compared without regard to case; with a total of 0 only the header is
		 * shown.
		 */
		private void buildTable()
		{
			List<ViewState> calendarItems=new ArrayList<ViewState>();

			int year=Integer.parseInt(getCalendarDocument().get("year"));

			ViewState header=new ViewState();
			header.put("header",true).put("text",getAppResources().getString(R.string.calendarTableHeader,year));
			calendarItems.add(header);

			int total=getCalendarDocument().getInt("item");
			String userDay=String.valueOf(getDay());
			Calendar today=Calendar.getInstance();
			// Today's hour, minute and second are zeroed so the past/future test below works at
			// day level instead of against the current time of day.
			today.set(today.get(Calendar.YEAR),today.get(Calendar.MONTH),today.get(Calendar.DAY_OF_MONTH),0,0,0);
			Calendar date=Calendar.getInstance();

			for(int currentItem=0; currentItem!=total; currentItem++)
			{
				String item=String.format(Locale.getDefault(),"item[%d]/lastNumber",currentItem+1);
				String lastNumber=getCalendarDocument().get(item);

				if(lastNumber.equalsIgnoreCase(userDay))
				{
					item=String.format(Locale.getDefault(),"item[%d]/date",currentItem+1);
					String formattedDate=getCalendarDocument().get(item);
					String[] splitDate=formattedDate.split("/");
					// Dates are stored as "day/month" with no year; the document's year is applied
					// and the month made 0-based for Calendar, so "15/03" becomes day 15 of month
					// index 2 in that year.
					date.set(year,Integer.parseInt(splitDate[1])-1,Integer.parseInt(splitDate[0]),0,0,0);
					ViewState row=new ViewState();
					// isPast is true when the row's date falls before today's midnight, and
					// selects the past or future row layout in the renderer.
					row.put("text",formattedDate).put("isPast",date.getTimeInMillis()<today.getTimeInMillis());
					calendarItems.add(row);
				}
			}

			setTable(new TableBuilder(R.id.tableLayout1).
				setItems(calendarItems).
				withMode(TableBuilder.Mode.ROW,R.layout.component_calendar_future_item,new ItemRenderer()
				{
					@Override
					public View render(Object sender,ItemHolder holder)
					{
						// Header rows swap in the header layout; every other row inflates the past
						// or future layout chosen by isPast in place of the default passed to
						// withMode.
						if(holder.getState().hasKeys("header"))
						{
							holder.setRoot(holder.inflate(R.layout.component_calendar_header_item));
							holder.finder.textView(R.id.textView1).setText(holder.getState().get("text").toString());
						}
						else
						{
							holder.setRoot(holder.inflate(holder.getState().get("isPast").asBoolean()?R.layout.component_calendar_past_item:R.layout.component_calendar_future_item));
							holder.finder.textView(R.id.textView1).setText(holder.getState().get("text").toString());
						}

						return holder.getRoot();
					}
				}).
			build());
		}

		/**
		 * Copies the raw calendar resource to a cache file, reads its bytes back as a String using
		 * the platform default charset, deletes the file and parses the text into an XmlDocument.
		 */
		private void loadCalendar()
		{
			File tempFile=new File(FileStorage.getCacheDirectory(),"calendar.xml");
			FileUtils.saveRawResource(R.raw.calendar,tempFile);
			byte[] bytes=FileUtils.readBytes(tempFile);
			String xml=new String(bytes);
			tempFile.delete();
			setCalendarDocument(new XmlDocument(xml));
		}

		private int getDay()
		{
			return day;
		}

		/**
		 * Returns this for chaining; the day must be set before show(), because getDay() drives
		 * both the row filter and the intro text.
		 */
		protected CalendarViewScreen setDay(int value)
		{
			day=value;

			return this;
		}

		private XmlDocument getCalendarDocument()
		{
			return calendarDocument;
		}

		private void setCalendarDocument(XmlDocument value)
		{
			calendarDocument=value;
		}

		private TableBuilder getTable()
		{
			return table;
		}

		private void setTable(TableBuilder value)
		{
			table=value;
		}
	}

	/**
	 * Builds reminder and status notifications for responsibles; each one uses the responsible's
	 * id as its notification id and carries the same id under the "responsibleView" extra.
	 */
	protected class NotificationHelper
	{
		/**
		 * Reminders are only posted from 9:00 local time onward; earlier calls to notifyPending do
		 * nothing.
		 */
		private boolean isNotificationTime()
		{
			return Calendar.getInstance().get(Calendar.HOUR_OF_DAY)>=9;
		}

		/**
		 * Loads every stored responsible and, for each whose needsNotification() is true, shows a
		 * reminder and then stamps timeLastNotification; the stamp is written only after the
		 * notification has been shown.
		 */
		protected void notifyPending()
		{
			if(isNotificationTime())
			{
				for(ResponsibleVO responsibleVO: (ResponsibleVO[])new ResponsibleBD(new ResponsibleVO()).findArray())
				{
					if(responsibleVO.needsNotification())
					{
						showNotification(responsibleVO);
						markNotified(responsibleVO);
					}
				}
			}
		}

		/**
		 * Builds a fresh ResponsibleVO holding just the id and the new timestamp, instead of
		 * changing the loaded object, and passes it to ResponsibleBD.update().
		 */
		private void markNotified(ResponsibleVO reference)
		{
			ResponsibleVO responsibleVO=new ResponsibleVO().set("id",reference.get("id").asInt());
			responsibleVO.set("timeLastNotification",getFormatter().currentTimestamp());

			ResponsibleBD responsibleBD=new ResponsibleBD(responsibleVO);
			responsibleBD.update();
		}

		/**
		 * The short reminder shows a fixed title and the responsible's name with its words
		 * capitalized; the notification is set to cancel on tap and to use vibration, lights,
		 * sound and a fixed accent colour.
		 */
		private void showNotification(ResponsibleVO responsibleVO)
		{
			NotificationBuilder n=getNotificationBuilder();

			n.setId(responsibleVO.get("id").asInt()).
				setSmallIcon(R.drawable.ic_notify).
				setLargeIcon(R.drawable.ic_launcher).
				setContent(getAppResources().getString(R.string.notificationTitle),StringUtils.capitalizeWords(responsibleVO.get("title").toString(),false)).
				setTicker(R.string.notificationTicker).
				putExtra("responsibleView",responsibleVO.get("id").asInt()).
				setAutoCancel().
				setVibrate().
				setLights().
				setSound().
				setColor(Color.parseColor("#01579B"));

				n.show();
		}

		/**
		 * Capitalizes title and status on the passed object itself before building the text, so
		 * the caller's ResponsibleVO is changed too; the short content shows only the status,
		 * while the expanded text shows status and name.
		 */
		private void showStatusNotification(ResponsibleVO responsibleVO)
		{
			responsibleVO.
				set("title",StringUtils.capitalizeWords(responsibleVO.get("title").toString(),false)).
				set("status",StringUtils.capitalizeWords(responsibleVO.get("status").toString(),false));

			NotificationBuilder n=getNotificationBuilder();

			n.setId(responsibleVO.get("id").asInt()).
				setSmallIcon(R.drawable.ic_notify).
				setLargeIcon(R.drawable.ic_launcher).
				setContent(getAppResources().getString(R.string.notificationStatusTitle),getAppResources().getString(R.string.notificationStatusContentShort,responsibleVO.get("status").toString())).
				setBigText(getAppResources().getString(R.string.notificationStatusContentLong,responsibleVO.get("status").toString(),responsibleVO.get("title").toString())).
				setTicker(R.string.notificationStatusTicker).
				putExtra("responsibleView",responsibleVO.get("id").asInt()).
				setAutoCancel().
				setVibrate().
				setLights().
				setSound().
				setColor(Color.parseColor("#01579B"));

				n.show();
		}
	}

	/**
	 * List of saved responsibles, newest activity first, with tap to open, a per-row delete
	 * control and long-press multi-select delete.
	 */
	protected class ResponsibleListScreen
	{
		private ListBuilder adapter;
		private ResponsibleListSelection selection;
		/**
		 * Holds the same ViewState objects that were handed to the list adapter, in row order, so
		 * the selection helper can read and write their "checked" flag by holder.getIndex().
		 */
		private ViewState[] items;

		/**
		 * With no stored responsibles the empty layout is shown instead; otherwise a new selection
		 * helper is created on each show, so no selection carries over from an earlier visit.
		 */
		protected void show()
		{
			ResponsibleBD bd=new ResponsibleBD(new ResponsibleVO());

			if(bd.count()==0)
			{
				showEmpty();
			}
			else
			{
				setSelection(new ResponsibleListSelection());
				setLayout(R.layout.screen_responsible_list);
				getToolbar().setDisplayHome(true).setTitle(R.string.employeeListTitle);
				// The remove action is hidden here and given its listener; showSelectionMode shows
				// it once at least one row is checked.
				getActionMenu().beginMenu().hideItems(R.id.coreActionSubmit,R.id.coreActionShare,R.id.coreActionRefresh,R.id.coreActionRemove).addItem(R.id.coreActionRemove,new MenuListener()
				{
					@Override
					public void onMenuItem(Object sender,MenuItem item)
					{
						getSelection().deleteSelected(true);
					}
				}).commit();
				// Back first clears an active selection and only leaves for the main screen when
				// nothing is checked.
				setBackHandler(new BackHandler.Callback()
				{
					@Override
					public void onBack(Object sender)
					{
						if(getSelection().hasSelection())
						{
							getSelection().resetSelection();
						}
						else
						{
							AppContext.getNavigator().go("main");
						}
					}
				});
				viewFinder.view(R.id.fab).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						AppContext.getNavigator().go("responsibleAdd");
					}
				});
				loadResponsibles();
				getNotificationBuilder().clearPending();
			}
		}

		/**
		 * Same back and add-button behaviour as the full list, but without the list, the selection
		 * helper or the remove action.
		 */
		protected void showEmpty()
		{
			setLayout(R.layout.screen_responsible_list_empty);
			getToolbar().setDisplayHome(true).setTitle("");
			getActionMenu().beginMenu().hideItems(R.id.coreActionSubmit,R.id.coreActionShare,R.id.coreActionRefresh,R.id.coreActionRemove).commit();
			setBackHandler(new BackHandler.Callback()
			{
				@Override
				public void onBack(Object sender)
				{
					AppContext.getNavigator().go("main");
				}
			});
			viewFinder.view(R.id.fab).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AppContext.getNavigator().go("responsibleAdd");
				}
			});
		}

		/**
		 * A row's delete control calls this with isConfirmed true, which only opens a dialog; its
		 * confirm handler calls back with false, and that branch deletes the row by id, shows a
		 * message and reloads the current route so the list is rebuilt.
		 */
		private void deleteResponsible(final int id,boolean isConfirmed)
		{
			if(isConfirmed)
			{
				getDialogBuilder().setMessage(R.string.removeConfirmAdditional).onConfirm(new ConfirmDialog.ConfirmListener()
				{
					@Override
					public void onConfirm(Object sender,DialogInterface dialog,int selected)
					{
						deleteResponsible(id,false);
					}
				}).show();
			}
			else
			{
				new ResponsibleBD(new ResponsibleVO().set("id",id)).delete();
				getNotifier().show(R.string.removeOk);
				AppContext.getNavigator().reload();
			}
		}

		/**
		 * Loads every responsible sorted by timeLastOn descending, wraps each in a ViewState with
		 * checked=false, keeps an array of those same states for the selection helper and then
		 * builds the adapter.
		 */
		private void loadResponsibles()
		{
			List<ViewState> items=new ArrayList<ViewState>();
			ResponsibleBD data=new ResponsibleBD(new ResponsibleVO());
			List<ValueBase> results=data.sortBy(new OrderBy().add("timeLastOn", OrderBy.Direction.DESC)).findList();

			for(ValueBase result: results)
			{
				ViewState state=new ViewState().putItem(result).put("checked",false);
				items.add(state);
			}

			setItems(items.toArray(new ViewState[items.size()]));

			// Striping is switched by a boolean resource, so it can differ between resource
			// configurations.
			final boolean alternateBackground=getAppResources().getBoolean(R.bool.responsibleListAlternateBackground);

			ListBuilder adapter=new ListBuilder(R.id.listView1).
				setItems(items).
				setLayout(R.layout.component_responsible_item,new ItemRenderer()
				{
					@Override
					public View render(Object sender,final ItemHolder holder)
					{
						holder.finder.textView(R.id.textView1).setText(holder.getState().get("title").toString());
						holder.finder.textView(R.id.textView2).setText(getFormatter().formatNis(holder.getState().get("nis").toString()));
						// Each row shows the name, the NIS through formatNis and the time since
						// timeLastOn through formatElapsed.
						holder.finder.textView(R.id.textView3).setText(getFormatter().formatElapsed(holder.getState().get("timeLastOn").asInt()));

						// bindItem runs on every render, so a recycled row picks up the current
						// checked flag and checkbox visibility.
						getSelection().bindItem(holder);

						holder.finder.view(R.id.viewGroup1).setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								deleteResponsible(holder.getState().get("id").asInt(),true);
							}
						});

						if(alternateBackground) getFormatter().stripeRow(holder.getRoot(),holder.getIndex());

						holder.getRoot().setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								AppContext.getNavigator().go("responsibleView",holder.getState().get("id").asInt());
							}
						});

						return holder.getRoot();
					}
				});

			// The adapter is stored before build() so refreshSelection can later call
			// notifyDataSetChanged on it.
			setAdapter(adapter);
			adapter.build();
		}

		private ResponsibleListSelection getSelection()
		{
			return selection;
		}

		private void setSelection(ResponsibleListSelection value)
		{
			selection=value;
		}

		private ViewState[] getItems()
		{
			return items;
		}

		private void setItems(ViewState[] value)
		{
			items=value;
		}

		private ListBuilder getAdapter()
		{
			return adapter;
		}

		private void setAdapter(ListBuilder value)
		{
			adapter=value;
		}

		/**
		 * Selection state lives only in the "checked" key of each item; every change goes through
		 * refreshSelection, which re-renders the rows and switches the toolbar between the checked
		 * count and the list title.
		 */
		private class ResponsibleListSelection
		{
			/**
			 * Shows the remove action and the select-all bar and puts the checked count in the
			 * toolbar; for example, 2 of 5 checked shows "2" with the select-all box off, and 5 of
			 * 5 turns it on.
			 */
			protected void showSelectionMode()
			{
				getActionMenu().showItem(R.id.coreActionRemove).commit();
				viewFinder.view(R.id.viewGroup1).setVisibility(View.VISIBLE);
				getToolbar().setTitle(String.valueOf(countSelected()));
				CheckBox checkBox=viewFinder.withRoot(R.id.viewGroup1).checkBox(R.id.checkBox1);
				// The select-all listener is detached before setChecked so that reflecting the
				// current state does not itself fire selectAll or clearSelection; it is attached
				// again right after.
				checkBox.setOnCheckedChangeListener(null);
				checkBox.setChecked(isAllSelected());
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
					{
						if(isChecked)
						{
							selectAll();
						}
						else
						{
							clearSelection();
						}

						refreshSelection();
					}
				});
			}

			/**
			 * Does nothing while nothing is checked; otherwise uses the same two-step confirm as
			 * deleteResponsible, then deletes each checked item by id, shows one message for the
			 * batch and reloads the route.
			 */
			protected void deleteSelected(boolean isConfirmed)
			{
				if(hasSelection())
				{
					if(isConfirmed)
					{
						getDialogBuilder().setMessage(R.string.removeConfirm).onConfirm(new ConfirmDialog.ConfirmListener()
						{
							@Override
							public void onConfirm(Object sender,DialogInterface dialog,int selected)
							{
								deleteSelected(false);
							}
						}).show();
					}
					else
					{
						for(ViewState item: getItems())
						{
							if(item.get("checked").asBoolean())
							{
								new ResponsibleBD(new ResponsibleVO().set("id",item.get("id").asInt())).delete();
							}
						}

						getNotifier().show(R.string.removeOk);
						AppContext.getNavigator().reload();
					}
				}
			}

			/**
			 * Hides the remove action and the select-all bar and restores the list title in the
			 * toolbar.
			 */
			protected void hideSelectionMode()
			{
				getActionMenu().hideItems(R.id.coreActionRemove).commit();
				viewFinder.view(R.id.viewGroup1).setVisibility(View.GONE);
				getToolbar().setTitle(R.string.employeeListTitle);
			}

			protected int countSelected()
			{
				int total=0;

				for(ViewState item: getItems())
				{
					if(item.get("checked").asBoolean())
					{
						total++;
					}
				}

				return total;
			}

			/**
			 * Compares the number of checked items with the length of the item array.
			 */
			private boolean isAllSelected()
			{
				return countSelected()==getItems().length;
			}

			protected void clearSelection()
			{
				for(ViewState item: getItems())
				{
					item.put("checked",false);
				}
			}

			protected void selectAll()
			{
				for(ViewState item: getItems())
				{
					item.put("checked",true);
				}
			}

			protected void resetSelection()
			{
				clearSelection();
				refreshSelection();
			}

			protected boolean hasSelection()
			{
				return countSelected()>0;
			}

			/**
			 * notifyDataSetChanged runs first so each visible row's bindItem re-evaluates its
			 * checkbox visibility before the toolbar mode is switched.
			 */
			protected void refreshSelection()
			{
				getAdapter().notifyDataSetChanged();

				if(hasSelection())
				{
					showSelectionMode();
				}
				else
				{
					hideSelectionMode();
				}
			}

			/**
			 * The row checkbox is visible only while some item is checked; its listener is cleared
			 * before setChecked so restoring a recycled row's state does not call checkItem or
			 * uncheckItem and start another refresh.
			 */
			private void bindItem(final ItemHolder holder)
			{
				holder.finder.view(R.id.checkBox1).setVisibility(getSelection().hasSelection()?View.VISIBLE:View.GONE);
				holder.finder.checkBox(R.id.checkBox1).setOnCheckedChangeListener(null);
				holder.finder.checkBox(R.id.checkBox1).setChecked(holder.getState().get("checked").asBoolean());
				holder.finder.checkBox(R.id.checkBox1).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
					{
						if(isChecked)
						{
							getSelection().checkItem(holder.getIndex());
						}
						else
						{
							getSelection().uncheckItem(holder.getIndex());
						}
					}
				});

				// A long press checks the row, which is how selection starts, since the checkboxes
				// stay hidden while nothing is selected; returning true consumes the press so the
				// normal click does not also fire.
				holder.getRoot().setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						getSelection().checkItem(holder.getIndex());
						return true;
					}
				});
			}

			/**
			 * The index is the adapter position, which matches the items array because both come
			 * from the same list in the same order.
			 */
			protected void checkItem(int index)
			{
				getItems()[index].put("checked",true);
				refreshSelection();
			}

			protected void uncheckItem(int index)
			{
				getItems()[index].put("checked",false);
				refreshSelection();
			}
		}
	}

	/**
	 * Form that adds a responsible by NIS: validates locally, imports the record in the
	 * background, then opens it and starts a follow-up sync.
	 */
	protected class ResponsibleAddScreen
	{
		protected void show()
		{
			setLayout(R.layout.screen_responsible_form_add);
			getToolbar().setDisplayHome(true).setTitle("");
			getActionMenu().beginMenu().hideItems(R.id.coreActionShare,R.id.coreActionRemove,R.id.coreActionRefresh).addItem(R.id.coreActionSubmit,new MenuListener()
			{
				@Override
				public void onMenuItem(Object sender,MenuItem item)
				{
					save();
				}
			}).commit();
			setBackHandler(new BackHandler.Callback()
			{
				@Override
				public void onBack(Object sender)
				{
					AppContext.getNavigator().go("responsibleList");
				}
			});
			viewFinder.button(R.id.coreButtonSubmit).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					save();
				}
			});
			// Any editor action on the NIS field, such as the keyboard's done key, triggers save;
			// returning true consumes the action.
			viewFinder.editText(R.id.editText1).setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v,int actionId,KeyEvent event)
				{
					save();

					return true;
				}
			});
			viewFinder.editText(R.id.editText1).requestFocus();
			getScreenBuilder().render();
		}

		/**
		 * After validation, a BackgroundTask receives the field text through its view under "nis";
		 * its work callback imports the responsible and stores it under "responsible", and the
		 * completion callback hides the progress and either shows the error message or opens the
		 * new responsible.
		 */
		private void save()
		{
			if(validate())
			{
				BackgroundTask task=new BackgroundTask();

				task.setPreCallback(new BackgroundTask.PreExecuteCallback()
					{
						@Override
						public void onPreExecute(Object sender,BackgroundTask.ViewHolder viewHolder)
						{
							getProgress().show();
						}
					}).
					setWorkCallback(new BackgroundTask.WorkCallback()
					{
						@Override
						public void onWork(Object sender,final BackgroundTask.TaskHandle handle)
						{
							String nis=handle.getView().get("nis").toString();

							ResponsibleImporter responsibleImporter=new ResponsibleImporter();
							ResponsibleVO responsibleVO=responsibleImporter.importResponsible(nis,false);

							handle.setView(new ViewState().put("responsible",responsibleVO));
						}
					}).
					setResultCallback(new BackgroundTask.CompletionCallback()
					{
						@Override
						public void onComplete(Object sender,BackgroundTask.CompletionInfo info)
						{
							getProgress().hide();

							if(info.hasError())
							{
								getNotifier().show(info.getError().getMessage());
							}
							else
							{
								ResponsibleVO responsibleVO=(ResponsibleVO)info.getView().get("responsible").asObject();
								AppContext.getNavigator().go("responsibleView",responsibleVO.get("id").asInt());

								// Right after navigating, a second task syncs the new responsible
								// by id, passed through its own view; it has no completion
								// callback, so its outcome is not reported on screen.
								BackgroundTask task=new BackgroundTask();

								task.setWorkCallback(new BackgroundTask.WorkCallback()
								{
									@Override
									public void onWork(Object sender,final BackgroundTask.TaskHandle handle)
									{
										ResponsibleImporter responsibleImporter=new ResponsibleImporter();
										responsibleImporter.syncResponsible(handle.getView().get("id").asInt());
									}
								}).setView(new ViewState().put("id",responsibleVO.get("id").asInt())).execute();
							}
						}
					});

				task.setView(new ViewState().put("nis",viewFinder.textView(R.id.editText1).getText().toString())).execute();
			}
		}

		/**
		 * Non-digits are stripped first, so "123.45678.90-1" counts as 11 digits. An empty value,
		 * a length other than 10 or 11, and an NIS already stored (count above zero) each show
		 * their own message and return false; focus goes back to the field for the first two cases
		 * only.
		 */
		private boolean validate()
		{
			boolean result=false;

			String nis=StringUtils.digitsOnly(viewFinder.textView(R.id.editText1).getText().toString());

			if(nis.length()==0)
			{
				getNotifier().show(R.string.employeeNisEmptyError);
				viewFinder.textView(R.id.editText1).requestFocus();
			}
			else
			{
				if(nis.length()<10||nis.length()>11)
				{
					getNotifier().show(R.string.employeeNisInvalidError);
					viewFinder.textView(R.id.editText1).requestFocus();
				}
				else
				{
					ResponsibleBD bd=new ResponsibleBD(new ResponsibleVO().set("nis",nis));
					int total=bd.count();

					if(total>0)
					{
						getNotifier().show(R.string.employeeNisRepeatedError);
					}
					else
					{
						result=true;
					}
				}
			}

			return result;
		}
	}

	/**
	 * Detail view of one responsible, with a summary block and two tabs, beneficiaries and payment
	 * history, plus share and refresh actions.
	 */
	protected class ResponsibleViewScreen
	{
		private ResponsibleVO responsible;
		private List<BeneficiaryVO> beneficiaries;
		private ResponsibleVO.Tab tab;

		/**
		 * The details tab is chosen only when the screen object is first created; since the getter
		 * caches the object, the last chosen tab stays selected on later visits.
		 */
		protected ResponsibleViewScreen()
		{
			setTab(ResponsibleVO.Tab.DETAILS);
		}

		/**
		 * loadResponsible must have run before show(), because refreshContent reloads using the id
		 * of the held responsible; markViewed is called only after the content has been built.
		 */
		protected void show()
		{
			setLayout(R.layout.screen_responsible_view);
			getToolbar().setDisplayHome(true).setTitle("");
			getActionMenu().beginMenu().hideItems(R.id.coreActionSubmit,R.id.coreActionRemove).addItem(R.id.coreActionShare,new MenuListener()
			{
				@Override
				public void onMenuItem(Object sender,MenuItem item)
				{
					new ResponsibleShare();
				}
			}).addItem(R.id.coreActionRefresh,new MenuListener()
			{
				@Override
				public void onMenuItem(Object sender,MenuItem item)
				{
					updateStatus();
				}
			}).commit();
			setBackHandler(new BackHandler.Callback()
			{
				@Override
				public void onBack(Object sender)
				{
					AppContext.getNavigator().go("responsibleList");
				}
			});

			showTabs();
			refreshContent();
			getResponsible().markViewed();
		}

		/**
		 * Reloading from the id picks up changes written by updateStatus or a background sync
		 * before the summary and the active tab's content are inflated.
		 */
		private void refreshContent()
		{
			reloadFromId();
			showResume();

			if(getTab()==ResponsibleVO.Tab.DETAILS) showBeneficiaries();
			if(getTab()==ResponsibleVO.Tab.HISTORY) showHistory();
		}

		/**
		 * A history under 5 characters counts as empty and gets the empty layout. Otherwise each
		 * line must be "month//value"; for example "MAR//150,00" gives the month "MAR" and the
		 * value "150,00".
		 */
		private void showHistory()
		{
			if(getResponsible().get("history").toString().length()<5)
			{
				getHostActivity().getLayoutInflater().inflate(R.layout.fragment_responsible_history_empty,viewFinder.viewGroup(R.id.viewGroup2));
			}
			else
			{
				getHostActivity().getLayoutInflater().inflate(R.layout.fragment_responsible_history,viewFinder.viewGroup(R.id.viewGroup2));

				List<ViewState> data=new ArrayList<ViewState>();
				String[] rawMonths=getResponsible().get("history").toString().split("\n");

				for(String rawMonth: rawMonths)
				{
					String[] items=rawMonth.split("//");
					ViewState row=new ViewState();

					row.put("month",items[0]).put("value",items[1]);

					data.add(row);
				}

				new TableBuilder(viewFinder.withRoot(R.id.viewGroup2).tableLayout(R.id.tableLayout1)).
					setItems(data).
					withMode(TableBuilder.Mode.ROW,R.layout.component_history_table_row_item,new ItemRenderer()
						{
							@Override
							public View render(Object sender,ItemHolder holder)
							{
								holder.finder.textView(R.id.textView1).setText(holder.getState().get("month").toString());
								holder.finder.textView(R.id.textView2).setText(holder.getState().get("value").toString());

								return holder.getRoot();
							}
						}).
					build();
			}
		}

		/**
		 * Inflates the summary into viewGroup1 and colours the status text by its value; the share
		 * text later reads these same TextViews.
		 */
		private void showResume()
		{
			getHostActivity().getLayoutInflater().inflate(R.layout.fragment_responsible_resume,viewFinder.viewGroup(R.id.viewGroup1));

			ViewFinder finder=new ViewFinder().withRoot(viewFinder.viewGroup(R.id.viewGroup1)).setKeepRoot(true);
			finder.textView(R.id.textView1).setText(getResponsible().get("title").toString());
			finder.textView(R.id.textView2).setText(getFormatter().formatNis(getResponsible().get("nis").toString()));
			finder.textView(R.id.textView3).setText(getResponsible().get("socialProgram").toString());
			finder.textView(R.id.textView4).setText(getResponsible().get("status").toString());
			getFormatter().applyStatusColor(finder.textView(R.id.textView4));
		}

		/**
		 * The first state only carries "header" and switches to the header layout; each
		 * beneficiary is copied into a ViewState, and its row shows name, birth date, status with
		 * its colour and a city/state line.
		 */
		private void showBeneficiaries()
		{
			getHostActivity().getLayoutInflater().inflate(R.layout.fragment_responsible_beneficiary,viewFinder.viewGroup(R.id.viewGroup2));

			ViewFinder finder=new ViewFinder().withRoot(viewFinder.viewGroup(R.id.viewGroup2)).setKeepRoot(true);

			List<ViewState> data=new ArrayList<ViewState>();
			ViewState header=new ViewState();
			header.put("header",true);
			data.add(header);

			for(BeneficiaryVO beneficiaryVO: getBeneficiaries()) data.add(new ViewState().putItem(beneficiaryVO));

			new TableBuilder(finder.tableLayout(R.id.tableLayout1)).setItems(data).withMode(TableBuilder.Mode.ROW,R.layout.component_beneficiary_table_row_item,new ItemRenderer()
			{
				@Override
				public View render(Object sender,final ItemHolder holder)
				{
					if(holder.getState().hasKeys("header"))
					{
						holder.setRoot(holder.inflate(R.layout.component_beneficiary_table_row_header_item));
					}
					else
					{
						holder.finder.textView(R.id.textView1).setText(holder.getState().get("title").toString());
						holder.finder.textView(R.id.textView2).setText(holder.getState().get("birthdate").toString());
						holder.finder.textView(R.id.textView3).setText(holder.getState().get("status").toString());
						getFormatter().applyStatusColor(holder.finder.textView(R.id.textView3));
						holder.finder.textView(R.id.textView4).setText(getAppResources().getString(R.string.cityFormat,holder.getState().get("city").toString(),holder.getState().get("state").toString()));
					}

					return holder.getRoot();
				}
			}).build();
		}

		private void reloadFromId()
		{
			loadResponsible(getResponsible().get("id").asInt());
		}

		/**
		 * Progress is tied to this task through showFor; the work callback stores the boolean from
		 * syncResponsible under "result", which picks the success or failure message before the
		 * route is reloaded. On error the message is shown and the stack trace printed, with no
		 * reload.
		 */
		private void updateStatus()
		{
			BackgroundTask task=new BackgroundTask();

			task.setPreCallback(new BackgroundTask.PreExecuteCallback()
				{
					@Override
					public void onPreExecute(Object sender,BackgroundTask.ViewHolder viewHolder)
					{
						getProgress().showFor((BackgroundTask)sender).show();
					}
				}).
				setWorkCallback(new BackgroundTask.WorkCallback()
				{
					@Override
					public void onWork(Object sender,final BackgroundTask.TaskHandle handle)
					{
						ResponsibleImporter responsibleImporter=new ResponsibleImporter();
						boolean done=responsibleImporter.syncResponsible(getResponsible().get("id").asInt());

						handle.setView(new ViewState().put("result",done));
					}
				}).
				setResultCallback(new BackgroundTask.CompletionCallback()
				{
					@Override
					public void onComplete(Object sender,BackgroundTask.CompletionInfo info)
					{
						getProgress().hide();

						if(info.hasError())
						{
							getNotifier().show(info.getError().getMessage());
							info.getError().printStackTrace();
						}
						else
						{
							boolean done=info.getView().get("result").asBoolean();
							getNotifier().show(done?R.string.updateSuccess:R.string.updateFail);

							AppContext.getNavigator().reload();
						}
					}
				}).
				execute();
		}

		/**
		 * Clears the tab bar, then inflates one layout per tab into it; inflating with a parent
		 * attaches the view and returns the parent, so the new tab is the container's last child.
		 * Only the inactive tab gets a click handler, which stores that tab and reloads the route.
		 */
		private void showTabs()
		{
			viewFinder.viewGroup(R.id.coreViewGroupTab).removeAllViews();
			List<ResponsibleVO.Tab> data=new ArrayList<ResponsibleVO.Tab>();
			data.add(ResponsibleVO.Tab.DETAILS);
			data.add(ResponsibleVO.Tab.HISTORY);

			for(final ResponsibleVO.Tab tab: data)
			{
				int layout=tab==getTab()?R.layout.component_responsible_tab_on:R.layout.component_responsible_tab_off;
				ViewGroup container=(ViewGroup)getHostActivity().getLayoutInflater().inflate(layout,viewFinder.viewGroup(R.id.coreViewGroupTab));
				ViewGroup button=(ViewGroup)container.getChildAt(container.getChildCount()-1);
				viewFinder.withRoot(button).textView(R.id.textView1).setText(tab.getTitle());

				if(!tab.equals(getTab()))
				{
					button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							setTab(tab);
							AppContext.getNavigator().reload();
						}
					});
				}
			}
		}

		private ResponsibleVO getResponsible()
		{
			return responsible;
		}

		private void setResponsible(ResponsibleVO value)
		{
			responsible=value;
		}

		/**
		 * Throws TaskFailure when no row has that id; otherwise keeps the row and loads its
		 * beneficiaries by responsibleId, returning this for chaining.
		 */
		protected ResponsibleViewScreen loadResponsible(int id)
		{
			ResponsibleBD responsibleBD=new ResponsibleBD(new ResponsibleVO().set("id",id));

			if(!responsibleBD.exists()) throw new TaskFailure();

			ResponsibleVO responsibleVO=(ResponsibleVO)responsibleBD.value();
			setResponsible(responsibleVO);
			loadBeneficiaries();

			return this;
		}

		private void loadBeneficiaries()
		{
			List<BeneficiaryVO> data=new ArrayList<BeneficiaryVO>();
			ValueBase[] rawData=new BeneficiaryBD(new BeneficiaryVO().set("responsibleId",getResponsible().get("id"))).findArray();

			for(ValueBase item: rawData) data.add((BeneficiaryVO)item);

			setBeneficiaries(data);
		}

		private List<BeneficiaryVO> getBeneficiaries()
		{
			return beneficiaries;
		}

		private void setBeneficiaries(List<BeneficiaryVO> value)
		{
			beneficiaries=value;
		}

		private ResponsibleVO.Tab getTab()
		{
			return tab;
		}

		private void setTab(ResponsibleVO.Tab value)
		{
			tab=value;
		}

		/**
		 * Creating an instance starts the share flow at once; the shared text depends on the
		 * active tab.
		 */
		class ResponsibleShare
		{
			private final String separator=": ";

			public ResponsibleShare()
			{
				showShareOptions();
			}

			private void showShareOptions()
			{
				getShareHelper().runAround(new Task(){@Override public void run(){shareText();}},new Task(){@Override public void run(){fitScrollViewport();}});
			}

			/**
			 * Reads from the on-screen summary TextViews, so the shared lines match what is
			 * displayed, including the formatted NIS and the status text.
			 */
			private String buildResponsibleText()
			{
				ViewFinder finder=new ViewFinder().withRoot(viewFinder.viewGroup(R.id.viewGroup1)).setKeepRoot(true);

				StringBuilder text=new StringBuilder();
				text.append(getAppResources().getString(R.string.responsible)).append(separator).append(finder.textView(R.id.textView1).getText()).append("\n").
					append(getAppResources().getString(R.string.nis)).append(separator).append(finder.textView(R.id.textView2).getText()).append("\n").
					append(getAppResources().getString(R.string.socialProgram)).append(separator).append(finder.textView(R.id.textView3).getText()).append("\n").
					append(getAppResources().getString(R.string.status)).append(separator).append(finder.textView(R.id.textView4).getText());

				return text.toString();
			}

			/**
			 * Replaces each separator with a space, so "MAR//150,00" becomes "MAR 150,00".
			 */
			private String buildHistoryText()
			{
				return getResponsible().get("history").toString().replace("//"," ");
			}

			/**
			 * Each beneficiary becomes a four-line block of name, birth date, city and status; the
			 * blocks are joined with blank lines under a heading.
			 */
			private String buildBeneficiariesText()
			{
				ViewFinder finder=new ViewFinder().withRoot(viewFinder.viewGroup(R.id.viewGroup1)).setKeepRoot(true);
				List<String> childrenText=new ArrayList<String>();

				for(BeneficiaryVO child: getBeneficiaries())
				{
					StringBuilder childText=new StringBuilder();
					childText.
						append(child.get("title").toString()).append("\n").
						append(getAppResources().getString(R.string.birthDate)).append(separator).append(child.get("birthDate")).append("\n").
						append(getAppResources().getString(R.string.city)).append(separator).append(getAppResources().getString(R.string.cityFormat,child.get("city").toString(),child.get("state").toString())).append("\n").
						append(getAppResources().getString(R.string.status)).append(separator).append(child.get("status").toString());

					childrenText.add(childText.toString());
				}

				StringBuilder text=new StringBuilder();
				text.append(getAppResources().getString(R.string.beneficiaries)).append("\n").append("\n").
					append(TextUtils.join("\n\n",childrenText));

				return text.toString();
			}

			/**
			 * The summary always comes first, followed by the content of the active tab only.
			 */
			private void shareText()
			{
				StringBuilder shareText=new StringBuilder();

				if(getTab()==ResponsibleVO.Tab.HISTORY) shareText.append(buildResponsibleText()).append("\n").append("\n").append(buildHistoryText());
				if(getTab()==ResponsibleVO.Tab.DETAILS) shareText.append(buildResponsibleText()).append("\n").append("\n").append(buildBeneficiariesText());

				getShareHelper().shareWithTitle(shareText.toString(),R.string.responsibleViewShareTitle);
			}

			/**
			 * Records the fillViewport flag of the ScrollView that holds the root group; on
			 * success the flag is set to false and on error the recorded value is put back, each
			 * found through the result's finder.
			 */
			private void fitScrollViewport()
			{
				final boolean oldValue=((ScrollView)viewFinder.view(R.id.coreViewGroupRoot).getParent()).isFillViewport();

				getShareHelper().withListeners
				(
					new ShareHelper.SuccessListener(){@Override public void onSuccess(Object sender,ShareHelper.SuccessResult result){((ScrollView)result.finder.view(R.id.coreViewGroupRoot).getParent()).setFillViewport(false);}},
					new ShareHelper.ErrorListener(){@Override public void onError(Object sender,ShareHelper.ErrorResult result){((ScrollView)result.finder.view(R.id.coreViewGroupRoot).getParent()).setFillViewport(oldValue);}}
				);
			}
		}
	}

	/**
	 * Help screen: a list of expandable entries from an XML resource, shareable as text and with
	 * long press copying an entry.
	 */
	protected class HelpScreen
	{
		private XmlDocument helpDocument;
		private TableBuilder table;

		protected void show()
		{
			setLayout(R.layout.screen_help_view);
			getToolbar().setDisplayHome(true).setTitle(R.string.helpTitle);
			getActionMenu().
				beginMenu().
				hideItems(R.id.coreActionRefresh,R.id.coreActionRemove,R.id.coreActionSubmit).
				addItem(R.id.coreActionShare,new MenuListener(){@Override public void onMenuItem(Object sender,MenuItem item){showDialog();}}).
				commit();
			// Back calls the navigator's back() instead of going to a fixed route.
			setBackHandler(new BackHandler.Callback(){@Override public void onBack(Object sender){AppContext.getNavigator().back();}});
			// The help document is loaded again on every show, unlike the calendar, which is
			// parsed once per screen object.
			loadDocument();
			buildTable();
		}

		private void loadDocument()
		{
			File helpFile=new File(FileStorage.getCacheDirectory(),"temp.xml");
			FileUtils.saveRawResource(R.raw.help,helpFile);
			byte[] bytes=FileUtils.readBytes(helpFile);
			String xml=new String(bytes);
			helpFile.delete();
			setHelpDocument(new XmlDocument(xml));
		}

		/**
		 * Hands runAround the text builder and a task that records the scroll view's fillViewport
		 * flag and registers listeners that clear it on success or restore it on error.
		 */
		private void showDialog()
		{
			getShareHelper().runAround
			(
				new Task(){@Override public void run(){showText();}},
				new Task()
				{
					@Override
					public void run()
					{
						final boolean oldValue=viewFinder.scrollView(R.id.coreScrollView).isFillViewport();
						getShareHelper().withListeners
						(
							new ShareHelper.SuccessListener(){@Override public void onSuccess(Object sender,ShareHelper.SuccessResult result){viewFinder.scrollView(R.id.coreScrollView).setFillViewport(false);}},
							new ShareHelper.ErrorListener(){@Override public void onError(Object sender,ShareHelper.ErrorResult result){viewFinder.scrollView(R.id.coreScrollView).setFillViewport(oldValue);}}
						);
					}
				}
			);
		}

		/**
		 * Starts with the number of entries, then lists each title, adding the content only for
		 * expanded entries, so the shared text mirrors what the user has opened.
		 */
		private void showText()
		{
			StringBuilder text=new StringBuilder();
			text.append(getAppResources().getString(R.string.helpTotal,getTable().getStates().length)).append("\n").append("\n");

			for(ViewState item: getTable())
			{
				text.append(item.get("title").toString()).append("\n");

				if(item.get("visible").asBoolean()) text.append(item.get("content").toString()).append("\n");

				text.append("\n");
			}

			getShareHelper().shareWithTitle(text.toString().trim(),R.string.helpTitle);
		}

		/**
		 * Reads title and content for items 1 to total via 1-based paths; every row starts
		 * collapsed with "visible" false.
		 */
		private void buildTable()
		{
			ArrayList<ViewState> helpData=new ArrayList<ViewState>();
			int total=getHelpDocument().getInt("item");

			for(int currentItem=0; currentItem!=total; currentItem++)
			{
				final ViewState row=new ViewState();
				row.
					put("title",getHelpDocument().get(String.format(Locale.getDefault(),"item[%d]/title",currentItem+1))).
					put("content",getHelpDocument().get(String.format(Locale.getDefault(),"item[%d]/content",currentItem+1))).
					put("visible",false);
				helpData.add(row);
			}

			setTable(new TableBuilder(R.id.tableLayout1).setItems(helpData).withMode(TableBuilder.Mode.ROW,R.layout.component_help_item,new ItemRenderer()
				{
					@Override
					public View render(Object sender,final ItemHolder holder)
					{
						holder.finder.textView(R.id.textView1).setText(holder.getState().get("title").toString());
						holder.finder.textView(R.id.textView2).setText(holder.getState().get("content").toString());

						holder.getRoot().setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// The flag is flipped in the row's own state, so showText sees the
								// expansion; the icon and the content's visibility follow the new
								// value.
								holder.getState().put("visible",!holder.getState().get("visible").asBoolean());

								if(holder.getState().get("visible").asBoolean())
								{
									holder.finder.imageView(R.id.imageView1).setImageResource(R.drawable.ic_less);
									holder.finder.view(R.id.textView2).setVisibility(View.VISIBLE);
								}
								else
								{
									holder.finder.textView(R.id.textView2).setVisibility(View.GONE);
									holder.finder.imageView(R.id.imageView1).setImageResource(R.drawable.ic_more);
								}
							}
						});

						// A long press copies the entry's content even while it is collapsed, and
						// returns true so no click toggle follows.
						holder.getRoot().setOnLongClickListener(new View.OnLongClickListener()
						{
							@Override
							public boolean onLongClick(View v)
							{
								StringUtils.copyToClipboard(holder.getState().get("content").toString());
								getNotifier().show(R.string.coreMessageContentCopied);

								return true;
							}
						});

						getFormatter().stripeRow(holder.getRoot(),holder.getIndex());

						return holder.getRoot();
					}
				}).build());
		}

		private TableBuilder getTable()
		{
			return table;
		}

		private void setTable(TableBuilder value)
		{
			table=value;
		}

		private XmlDocument getHelpDocument()
		{
			return helpDocument;
		}

		private void setHelpDocument(XmlDocument value)
		{
			helpDocument=value;
		}
	}

	/**
	 * Benefit calculator form: income plus adult, child and teenager counts, restored from
	 * preferences on show and saved on every calculation.
	 */
	protected class CalculatorFormScreen
	{
		protected void show()
		{
			setLayout(R.layout.screen_calculator_form);
			getToolbar().setDisplayHome(true).setTitle("");
			getActionMenu().beginFormMenu().showItem(R.id.coreActionSubmit).addItem(R.id.coreActionSubmit,new MenuListener()
			{
				@Override
				public void onMenuItem(Object sender,MenuItem item)
				{
					calculate();
				}
			}).commit();
			setBackHandler(new BackHandler.Callback()
			{
				@Override
				public void onBack(Object sender)
				{
					AppContext.getNavigator().go("main");
				}
			});
			viewFinder.button(R.id.coreButtonSubmit).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					calculate();
				}
			});

			// The spinners must have their items before restoreInputs sets their positions.
			setupSpinners();

			viewFinder.editText(R.id.editText1).setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v,boolean hasFocus)
				{
					// Moves the cursor to the end on focus so typing continues after the already
					// formatted value.
					if(hasFocus) ((EditText)v).setSelection(((EditText)v).getText().length());
				}
			});

			viewFinder.textView(R.id.editText1).requestFocus();

			restoreInputs();

			getScreenBuilder().render();
		}

		private void calculate()
		{
			double income=0;

			try
			{
				// Removes "." thousands separators and turns the "," decimal mark into ".", so
				// "1.234,56" becomes 1234.56; empty or unparsable text leaves the income at 0
				// without a message.
				income=Double.parseDouble(viewFinder.textView(R.id.editText1).getText().toString().replace(".","").replace(",","."));
			}
			catch(Exception e)
			{
			}

			// Inputs are saved even when parsing failed, so the typed text is restored on the next
			// visit.
			saveInputs();

			// The counts are parsed from the selected spinner titles, and the BenefitCalculator
			// built from them travels as the argument of the "calculatorView" route.
			int adults=Integer.parseInt(((ViewState)viewFinder.spinner(R.id.spinner1).getSelectedItem()).get("title").toString());
			int children=Integer.parseInt(((ViewState)viewFinder.spinner(R.id.spinner2).getSelectedItem()).get("title").toString());
			int teenagers=Integer.parseInt(((ViewState)viewFinder.spinner(R.id.spinner3).getSelectedItem()).get("title").toString());

			BenefitCalculator calculation=new BenefitCalculator(income,adults,children,teenagers);
			AppContext.getNavigator().go("calculatorView",calculation);
		}

		private void saveInputs()
		{
			getPreferences().put("calculatorIncome",viewFinder.textView(R.id.editText1).getText().toString());
			getPreferences().put("calculatorAdultSpinnerIndex",viewFinder.spinner(R.id.spinner1).getSelectedItemPosition());
			getPreferences().put("calculatorChildrenSpinnerIndex",viewFinder.spinner(R.id.spinner2).getSelectedItemPosition());
			getPreferences().put("calculatorTeenageSpinnerIndex",viewFinder.spinner(R.id.spinner3).getSelectedItemPosition());
		}

		private void restoreInputs()
		{
			viewFinder.textView(R.id.editText1).setText(getPreferences().get("calculatorIncome").toString());
			viewFinder.spinner(R.id.spinner1).setSelection(getPreferences().get("calculatorAdultSpinnerIndex").asInt());
			viewFinder.spinner(R.id.spinner2).setSelection(getPreferences().get("calculatorChildrenSpinnerIndex").asInt());
			viewFinder.spinner(R.id.spinner3).setSelection(getPreferences().get("calculatorTeenageSpinnerIndex").asInt());
		}

		/**
		 * Attaches a formatter to the income field that formats the value with 2 decimal places,
		 * then builds the three count spinners.
		 */
		private void setupSpinners()
		{
			new FormattedField(R.id.editText1).withFormatter(new FormattedField.Formatter()
			{
				@Override
				public String format(Object sender,FormattedField.TextChangeEvent event)
				{
					return event.toValue().format(2,true);
				}
			}).attach();

			List<ViewState> data=new ArrayList<ViewState>();

			// Builds titles "1" through "19" for the adult spinner.
			for(int item=1; item!=20; item++)
			{
				ViewState state=new ViewState();

				state.put("title",String.valueOf(item));

				data.add(state);
			}

			new SpinnerBuilder(R.id.spinner1).
				setItems(data).
				setLayout(R.layout.component_calculator_spinner_item,new ItemRenderer()
					{
						@Override
						public View render(Object sender,ItemHolder holder)
						{
							holder.finder.textView(android.R.id.text1).setText(holder.getState().get("title").toString());

							return holder.getRoot();
						}
					}).
				setDropdown(android.R.layout.simple_spinner_dropdown_item,new ItemRenderer()
					{
						@Override
						public View render(Object sender,ItemHolder holder)
						{
							holder.finder.textView(android.R.id.text1).setText(holder.getState().get("title").toString());

							return holder.getRoot();
						}
					}).
				build();

			// A "0" state is inserted at index 0 before the same list is handed to the child and
			// teenager spinners, so their saved index k stands for count k.
			data.add(0,new ViewState().put("title","0"));

			new SpinnerBuilder(R.id.spinner2).
			setItems(data).
				setLayout(R.layout.component_calculator_spinner_item,new ItemRenderer()
					{
						@Override
						public View render(Object sender,ItemHolder holder)
						{
							holder.finder.textView(android.R.id.text1).setText(holder.getState().get("title").toString());

							return holder.getRoot();
						}
					}).
				setDropdown(android.R.layout.simple_spinner_dropdown_item,new ItemRenderer()
					{
						@Override
						public View render(Object sender,ItemHolder holder)
						{
							holder.finder.textView(android.R.id.text1).setText(holder.getState().get("title").toString());

							return holder.getRoot();
						}
					}).
				build();

			new SpinnerBuilder(R.id.spinner3).
				setItems(data).
				setLayout(R.layout.component_calculator_spinner_item,new ItemRenderer()
					{
						@Override
						public View render(Object sender,ItemHolder holder)
						{
							holder.finder.textView(android.R.id.text1).setText(holder.getState().get("title").toString());

							return holder.getRoot();
						}
					}).
				setDropdown(android.R.layout.simple_spinner_dropdown_item,new ItemRenderer()
					{
						@Override
						public View render(Object sender,ItemHolder holder)
						{
							holder.finder.textView(android.R.id.text1).setText(holder.getState().get("title").toString());

							return holder.getRoot();
						}
					}).
				build();
		}
	}

	/**
	 * Shows the calculation result: a summary table, then either an allowed panel with the benefit
	 * breakdown or a denied panel with the reason.
	 */
	protected class CalculatorViewScreen
	{
		private BenefitCalculator calculation;
		private TableBuilder table;

		/**
		 * setCalculation must be called before show(), since both tables and the result panel read
		 * from it.
		 */
		protected void show()
		{
				setLayout(R.layout.screen_calculator_view);
				getToolbar().setDisplayHome(true).setTitle("");
				getActionMenu().beginMenu().hideItems(R.id.coreActionSubmit,R.id.coreActionRemove,R.id.coreActionRefresh).addItem(R.id.coreActionShare,new MenuListener()
				{
					@Override
					public void onMenuItem(Object sender,MenuItem item)
					{
						shareResult();
					}
				}).commit();
				setBackHandler(new BackHandler.Callback()
				{
					@Override
					public void onBack(Object sender)
					{
						AppContext.getNavigator().go("calculatorForm");
					}
				});

				buildResumeTable();
				buildResult();
		}

		private void shareResult()
		{
			getShareHelper().runAround
			(
				new Task(){@Override public void run(){buildShareText();}},
				new Task()
				{
					@Override
					public void run()
					{
						final boolean oldValue=viewFinder.scrollView(R.id.coreScrollView).isFillViewport();
						getShareHelper().withListeners
						(
							new ShareHelper.SuccessListener(){@Override public void onSuccess(Object sender,ShareHelper.SuccessResult result){viewFinder.scrollView(R.id.coreScrollView).setFillViewport(false);}},
							new ShareHelper.ErrorListener(){@Override public void onError(Object sender,ShareHelper.ErrorResult result){viewFinder.scrollView(R.id.coreScrollView).setFillViewport(oldValue);}}
						);
						getShareHelper().finish();
					}
				}
			);
		}

		/**
		 * Walks the summary states, writing the summary heading for the header and "label: value"
		 * for the rest, then appends the two result lines; the benefit value line is added only
		 * when hasBenefit, matching the fact that textView3 is filled only by showAllowed.
		 */
		private void buildShareText()
		{
			StringBuilder shareText=new StringBuilder();

			for(ViewState item: getTable().getStates())
			{
				if(item.hasKeys("header"))
				{
					shareText.append(getAppResources().getString(R.string.resume)).append("\n");
				}
				else
				{
					shareText.append(item.get("label").toString()).append(": ").append(item.get("value").toString()).append("\n");
				}
			}

			shareText.
				append("\n").
				append(viewFinder.withRoot(R.id.viewGroup1).textView(R.id.textView1).getText().toString()).append("\n").
				append(viewFinder.withRoot(R.id.viewGroup1).textView(R.id.textView2).getText().toString());

			if(getCalculation().hasBenefit()) shareText.append("\n").append("\n").append(getAppResources().getString(R.string.benefitValue)).append(": ").append(viewFinder.withRoot(R.id.viewGroup1).textView(R.id.textView3).getText().toString());

			getShareHelper().shareWithTitle(shareText.toString().trim(),R.string.mainCalculator);
		}

		/**
		 * Child and teenager rows appear only when their count is above zero, so the table's
		 * length varies; total income uses formatCurrency while per-capita income uses the
		 * currencyFormat string resource.
		 */
		private void buildResumeTable()
		{
			List<ViewState> calculatorResumeData=new ArrayList<ViewState>();

			ViewState header=new ViewState();
			header.put("header",true);
			calculatorResumeData.add(header);

			ViewState income=new ViewState();
			income.put("label",getAppResources().getString(R.string.totalFamilyIncome)).put("value",getFormatter().formatCurrency(getCalculation().getIncome()));
			calculatorResumeData.add(income);

			ViewState percapita=new ViewState();
			percapita.put("label",getAppResources().getString(R.string.percaptaIncome)).put("value",getAppResources().getString(R.string.currencyFormat,getCalculation().getIncomePerCapita()));
			calculatorResumeData.add(percapita);

			ViewState adults=new ViewState();
			adults.put("label",getAppResources().getString(R.string.totalAdult)).put("value",getCalculation().getAdults());
			calculatorResumeData.add(adults);

			if(getCalculation().getChildren()>0)
			{
				ViewState children=new ViewState();
				children.put("label",getAppResources().getString(R.string.totalChildren)).put("value",getCalculation().getChildren());
				calculatorResumeData.add(children);
			}

			if(getCalculation().getTeens()>0)
			{
				ViewState teens=new ViewState();
				teens.put("label",getAppResources().getString(R.string.totalTeenage)).put("value",getCalculation().getTeens());
				calculatorResumeData.add(teens);
			}

			final boolean alternateBackground=getAppResources().getBoolean(R.bool.calculatorResumeListAlternateBackground);

			setTable(new TableBuilder(R.id.tableLayout1).
				setItems(calculatorResumeData).
				withMode(TableBuilder.Mode.ROW,R.layout.component_calculator_view_resume_table_row_item,new ItemRenderer()
				{
					@Override
					public View render(Object sender,ItemHolder holder)
					{
						if(holder.getState().hasKeys("header"))
						{
							holder.setRoot(holder.inflate(R.layout.component_calculator_view_resume_table_row_header_item));
						}
						else
						{
							holder.finder.textView(R.id.textView1).setText(holder.getState().get("label").toString());
							holder.finder.textView(R.id.textView2).setText(holder.getState().get("value").toString());

							if(alternateBackground) getFormatter().stripeRow(holder.getRoot(),holder.getIndex());
						}

						return holder.getRoot();
					}
				}).
			build());
		}

		/**
		 * A header, then the calculator's item states as they are, then a total row with "total"
		 * set to 1 so no count prefix is added to its title.
		 */
		private void buildBenefitTable()
		{
			List<ViewState> calculatorBenefitData=new ArrayList<ViewState>();

			ViewState header=new ViewState();
			header.put("header",true);
			calculatorBenefitData.add(header);

			for(ViewState benefitItem: getCalculation().getItems()) calculatorBenefitData.add(benefitItem);

			ViewState totalRow=new ViewState();
			totalRow.put("total",1).put("title",getAppResources().getString(R.string.total)).put("totalValue",getCalculation().getBenefit());
			calculatorBenefitData.add(totalRow);

			final boolean alternateBackground=getAppResources().getBoolean(R.bool.calculatorBenefitListAlternateBackground);

			new TableBuilder(viewFinder.withRoot(R.id.viewGroup1).tableLayout(R.id.tableLayout1)).
				setItems(calculatorBenefitData).
				withMode(TableBuilder.Mode.ROW,R.layout.component_calculator_view_benefit_table_row_item,new ItemRenderer()
				{
					@Override
					public View render(Object sender,ItemHolder holder)
					{
						if(holder.getState().hasKeys("header"))
						{
							holder.setRoot(holder.inflate(R.layout.component_calculator_view_benefit_table_row_header_item));
						}
						else
						{
							String title;

							// Counts above 1 get a two-digit prefix, so 3 items titled "X" show as
							// "03 x X".
							if(holder.getState().get("total").asInt()>1)
								title=String.format(Locale.getDefault(),"%02d x %s",holder.getState().get("total").asInt(),holder.getState().get("title").toString());
							else
								title=holder.getState().get("title").toString();

							holder.finder.textView(R.id.textView1).setText(title);
							holder.finder.textView(R.id.textView2).setText(getAppResources().getString(R.string.currencyFormat,holder.getState().get("totalvalue").asDouble()));

							if(alternateBackground) getFormatter().stripeRow(holder.getRoot(),holder.getIndex());
						}
						return holder.getRoot();
					}
				}).
			build();
		}

		/**
		 * hasBenefit chooses which result panel is inflated into viewGroup1.
		 */
		private void buildResult()
		{
			if(getCalculation().hasBenefit()) showAllowed(); else showDenied();
		}

		/**
		 * Inflates the denied panel and fills it with the fixed title and the calculator's deny
		 * reason.
		 */
		private void showDenied()
		{
			getHostActivity().getLayoutInflater().inflate(R.layout.fragment_calculator_view_deny,viewFinder.viewGroup(R.id.viewGroup1));

			ViewFinder finder=new ViewFinder().withRoot(R.id.viewGroup1).setKeepRoot(true);
			finder.textView(R.id.textView1).setText(R.string.benefitDenyTitle);
			finder.textView(R.id.textView2).setText(getCalculation().getDenyReason());
		}

		/**
		 * Inflates the allowed panel, shows the total benefit through currencyFormat, then builds
		 * the breakdown table inside that panel.
		 */
		private void showAllowed()
		{
			getHostActivity().getLayoutInflater().inflate(R.layout.fragment_calculator_view_allow,viewFinder.viewGroup(R.id.viewGroup1));

			ViewFinder finder=new ViewFinder().withRoot(R.id.viewGroup1).setKeepRoot(true);
			finder.textView(R.id.textView1).setText(R.string.benefitAllowTitle);
			finder.textView(R.id.textView2).setText(R.string.benefitAllowDescription);
			finder.textView(R.id.textView3).setText(getAppResources().getString(R.string.currencyFormat,getCalculation().getBenefit()));

			buildBenefitTable();
		}

		private BenefitCalculator getCalculation()
		{
			return calculation;
		}

		protected CalculatorViewScreen setCalculation(BenefitCalculator value)
		{
			calculation=value;
			return this;
		}

		private TableBuilder getTable()
		{
			return table;
		}

		private void setTable(TableBuilder value)
		{
			this.table=value;
		}
	}

	/**
	 * Shared formatting helpers used by the screens: status colours, NIS layout, currency, elapsed
	 * time, epoch seconds and alternating row backgrounds.
	 */
	protected class ValueFormatter
	{
		private ViewState row;

		protected ValueFormatter(){setRow(new ViewState());}

		/**
		 * The status text is compared without regard to case against three fixed words; any other
		 * text keeps the suspended colour. On API 23 and later the theme-aware getColor overload
		 * is used, otherwise the older single-argument one.
		 */
		public void applyStatusColor(TextView textView)
		{
			int cor=R.color.statusSuspended;
			String text=textView.getText().toString().toLowerCase(Locale.getDefault());
			if(text.equalsIgnoreCase("liberado")) cor=R.color.statusOk;
			if(text.equalsIgnoreCase("suspenso")) cor=R.color.statusSuspended;
			if(text.equalsIgnoreCase("bloqueado")) cor=R.color.statusBlocked;

			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) textView.setTextColor(getAppResources().getColor(cor,null));
			else textView.setTextColor(getAppResources().getColor(cor));
		}

		/**
		 * Only an 11-digit value is reshaped: "12345678901" becomes "123.45678.90-1"; any other
		 * length comes back as its digits alone.
		 */
		public String formatNis(String value)
		{
			String result=StringUtils.digitsOnly(value);

			if(result.length()==11)
			{
				StringBuilder formatted=new StringBuilder();
				formatted.
					append(result.substring(0,3)).
					append(".").
					append(result.substring(3,8)).
					append(".").
					append(result.substring(8,10)).
					append("-").
					append(result.substring(10));

				result=formatted.toString();
			}

			return result;
		}

		/**
		 * Formats with the pt-BR currency instance and inserts a space after the "R$" symbol.
		 */
		public String formatCurrency(double value)
		{
			Locale locale=new Locale("pt","BR");
			NumberFormat numberFormat=NumberFormat.getCurrencyInstance(locale);

			return numberFormat.format(value).replace("R$","R$ ");
		}

		/**
		 * Turns the seconds since a stored epoch second into one bucket, each unit derived from
		 * the previous one by integer division, with months counted as 4 weeks. For example, 7300
		 * seconds gives 121 minutes and 2 hours, the "timeHours" text; 90 minutes gives 1 hour,
		 * "timeHour"; 400 days gives 57 weeks, 14 months and 1 year, "timeYear".
		 */
		public String formatElapsed(int timestamp)
		{
			String result;

			Calendar now=Calendar.getInstance();
			long seconds=now.getTimeInMillis()/1000L;
			int elapsed=(int)seconds-timestamp;

			while(true)
			{
				// Anything under two minutes, negative values included, reads as "now".
				if(elapsed<120)
				{
					result=getAppResources().getString(R.string.timeNow);
					break;
				}

				int minutes=elapsed/60;

				if(minutes<60)
				{
					result=getAppResources().getString(R.string.timeMinutes,minutes);
					break;
				}

				int hours=minutes/60;

				if(hours<=1)
				{
					result=getAppResources().getString(R.string.timeHour);
					break;
				}

				if(hours<24)
				{
					result=getAppResources().getString(R.string.timeHours,hours);
					break;
				}

				int days=hours/24;

				if(days<=1)
				{
					result=getAppResources().getString(R.string.timeDay);
					break;
				}

				if(days<7)
				{
					result=getAppResources().getString(R.string.timeDays,days);
					break;
				}

				int weeks=days/7;

				if(weeks<=1)
				{
					result=getAppResources().getString(R.string.timeWeek);
					break;
				}

				if(weeks<4)
				{
					result=getAppResources().getString(R.string.timeWeeks,weeks);
					break;
				}

				int months=weeks/4;

				if(months<=1)
				{
					result=getAppResources().getString(R.string.timeMonth);
					break;
				}

				if(months<12)
				{
					result=getAppResources().getString(R.string.timeMonths,months);
					break;
				}

				int years=months/12;

				if(years<=1)
				{
					result=getAppResources().getString(R.string.timeYear);
					break;
				}
				else
				{
					result=getAppResources().getString(R.string.timeYears,years);
					break;
				}
			}

			return result;
		}

		/**
		 * Current time as whole seconds since the epoch in an int, the same unit used for
		 * lastAutoUpdateSync, timeLastNotification and timeLastOn.
		 */
		public int currentTimestamp()
		{
			return (int)Math.floor(Calendar.getInstance().getTimeInMillis()/1000L);
		}

		/**
		 * Odd positions get lineEven and even positions lineOdd, so position 0 uses lineOdd and
		 * position 1 lineEven; returns this for chaining.
		 */
		public ValueFormatter stripeRow(View view,int position)
		{
			int cor=(position%2)==1?R.color.lineEven:R.color.lineOdd;
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) view.setBackgroundColor(getAppResources().getColor(cor,null));
			else view.setBackgroundColor(getAppResources().getColor(cor));

			return this;
		}

		private void setRow(ViewState value)
		{
			row=value;
		}
	}
}
