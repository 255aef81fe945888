/*
 * Sets up the app when the activity is created and then shows a screen for each route. onCreate
 * first stores this activity in AppContext and declares six preference fields. It then creates the
 * AppFragment, whose main actions bind the menu, refresh on every start of the hourly
 * ServiceRepeater and start a sync. Last, it opens the first route. onRoute hands each route name
 * to one of the fragment's screens, casting the route's argument to the type that screen takes.
 */
package com.garvinor.bolsafamilia;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import com.garvinor.bolsafamilia.benefit.BenefitCalculator;

import core.AppContext;
import core.TaskFailure;
import core.f.FieldType;
import core.f.PreferenceField;
import core.f.PreferenceManager;
import core.f.PreferencesConfig;
import core.ui.Activity;
import core.ui.BackHandler;
import core.ui.ServiceRepeater;
import core.ui.Toolbar;

/**
 * The start: declares the preferences, binds the menu, starts the repeater and the sync, and
 * shows each route with AppFragment's screens.
 */
public class MainActivity extends Activity
{
	private AppFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set first, because Database, Connectivity and FileStorage read AppContext.context.
		AppContext.context=this;
		// Each default is read while no value is stored: the calculator's income is kept as text,
		// the spinner positions as integers.
		AppContext.preferencesConfig=new PreferencesConfig().addFields(
			new PreferenceField("lastAutoUpdateSync",FieldType.INTEGER,0),
			new PreferenceField("calendarSpinnerIndex",FieldType.INTEGER,0),
			new PreferenceField("calculatorIncome",FieldType.STRING,""),
			new PreferenceField("calculatorAdultSpinnerIndex",FieldType.INTEGER,0),
			new PreferenceField("calculatorChildrenSpinnerIndex",FieldType.INTEGER,0),
			new PreferenceField("calculatorTeenageSpinnerIndex",FieldType.INTEGER,0));
		PreferenceManager.clearInstance();

		// The fragment must exist before the repeater's listener and the routing below use it.
		fragment=new AppFragment();
		fragment.getMainActions().bindMenuActions();

		// Service calls the repeater's run each time the alarm fires, and the listener then runs
		// refreshAll.
		ServiceRepeater.getInstance().setStartListener(new ServiceRepeater.StartListener()
		{
			@Override
			public void onStart(Object sender,ServiceRepeater.ServiceCallback callback)
			{
				fragment.getMainActions().refreshAll();
			}
		}).setInterval(ServiceRepeater.RepeatInterval.HOUR).start();
		fragment.getMainActions().startSync();

		// A notification's tap opens the responsible it names.
		if(getIntent().hasExtra("responsibleView")) getNavigator().go("responsibleView",getIntent().getIntExtra("responsibleView",0));
		else getNavigator().go("main");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main,menu);
		return true;
	}

	@Override
	public void onRoute(String route,Object arg)
	{
		// A route not listed here does nothing, since the switch has no default.
		switch(route)
		{
			case "main": fragment.getMainMenuScreen().show(); break;
			case "calendarForm": fragment.getCalendarFormScreen().show(); break;
			// calendarView and responsibleView cast their argument to Integer and calculatorView
			// to BenefitCalculator, so an argument of another type throws ClassCastException.
			case "calendarView": fragment.getCalendarViewScreen().setDay((Integer)arg).show(); break;
			case "responsibleList": fragment.getResponsibleListScreen().show(); break;
			case "responsibleAdd": fragment.getResponsibleAddScreen().show(); break;
			case "responsibleView": fragment.getResponsibleViewScreen().loadResponsible((Integer)arg).show(); break;
			case "helpView": fragment.getHelpScreen().show(); break;
			case "calculatorForm": fragment.getCalculatorFormScreen().show(); break;
			case "calculatorView": fragment.getCalculatorViewScreen().setCalculation((BenefitCalculator)arg).show(); break;
			case "about": showAbout(); break;
		}
	}

	/**
	 * The app's name and version.
	 */
	private void showAbout()
	{
		// Replaces the content with a plain text view rather than a fragment screen.
		TextView text=new TextView(this);
		text.setPadding(32,32,32,32);
		text.setText(getString(R.string.app_name)+"\n"+getString(R.string.aboutVersion,getVersionName()));
		setContentView(text);
		new Toolbar(this).setDisplayHome(true).setTitle(R.string.coreActionAbout);
		getMenuBuilder().beginMenu().hideItems(R.id.coreActionShare,R.id.coreActionSubmit,R.id.coreActionRefresh,R.id.coreActionRemove).commit();
		// Back returns through the navigator to the previous route.
		setBackHandler(new BackHandler.Callback()
		{
			@Override
			public void onBack(Object sender)
			{
				getNavigator().back();
			}
		});
	}

	private String getVersionName()
	{
		try
		{
			return getPackageManager().getPackageInfo(getPackageName(),0).versionName;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			// getPackageInfo's checked exception is rethrown as the unchecked TaskFailure, keeping
			// its message and stack trace.
			throw new TaskFailure(e.getMessage(),e.getStackTrace());
		}
	}
}
