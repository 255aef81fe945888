/*
 * Fills a Spinner from ViewState items through a custom ArrayAdapter, with optional renderers for
 * the closed view and for the drop-down list. setItems appends items, setLayout and setDropdown
 * choose layouts and renderers, and build creates and attaches the adapter. When string items are
 * present, build instead attaches a plain text adapter from a second private helper, and that
 * branch takes precedence. Layout ids start as the platform simple spinner layouts.
 */
package core.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import core.TaskFailure;
import core.AppContext;
import core.ui.Activity;

import java.util.ArrayList;

public class SpinnerBuilder {
	
	private Spinner spinner;

	private int layoutId;
	private int dropDownLayoutId;
	
	private ArrayList<String> stringItems;
	private ArrayList<ViewState> viewStates;
	
	private ItemRenderer viewListener;
	private ItemRenderer dropDownViewListener;
	
	public SpinnerBuilder(int spinnerId) {
		this((Spinner)((Activity)AppContext.context).findViewById(spinnerId));
	}
	
	public SpinnerBuilder(Spinner spinner) {
		setSpinner(spinner);	
		setStringItems(new ArrayList<String>());
		setViewStates(new ArrayList<ViewState>());
		
		initDefaults();
	}
	
	/**
	 * Appends to the existing items instead of replacing them, so two calls with the same set show
	 * each item twice.
	 */
	public SpinnerBuilder setItems(Iterable<ViewState> set) {
		for (ViewState state : set) {
			getViewStates().add(state);
		}
		
		return this;
	}
	
	public SpinnerBuilder setLayout(int layoutId, ItemRenderer listener) {
		setLayoutId(layoutId);
		setViewListener(listener);
		return this;
	}
	
	public SpinnerBuilder setDropdown(int dropDownLayoutId, ItemRenderer listener) {
		setDropDownLayoutId(dropDownLayoutId);
		setDropDownViewListener(listener);
		return this;
	}
	
	public ViewState[] toArray() {
		return getViewStates().toArray(new ViewState[getViewStates().size()]);
	}
	
	/**
	 * With neither string items nor view states, nothing is attached and the spinner keeps its
	 * current adapter.
	 */
	public SpinnerBuilder build() {
		if (toArray() == null) {
			throw new TaskFailure("Datamodels not setted");
		}
		
		if (getStringItems().size() > 0) {
			new StringSpinner(getSpinner())
				.addItems(getStringItems().toArray(new String[getStringItems().size()]))
				.attach();
		} else if (getViewStates().size() > 0) {
			// The drop-down layout and renderer are copied only when a drop-down renderer is set.
			// Otherwise the adapter's drop-down layout id stays 0, and drop-down rows take the
			// closed-view path.
			final ViewStateArrayAdapter adapter = new ViewStateArrayAdapter(getViewStates().toArray(new ViewState[getViewStates().size()]))
				.setSpinner(getSpinner())
				.setLayoutId(getLayoutId())
				.setViewListener(getViewListener());
			
			if (getDropDownViewListener() != null) {
				adapter.setDropDownViewListener(getDropDownViewListener());
				adapter.setDropDownLayoutId(getDropDownLayoutId());
			}
			
			adapter.attach();
		}
		
		return this;
	}
	
	/**
	 * Defaults to the platform spinner layouts until setLayout or setDropdown overrides them.
	 */
	private void initDefaults() {
		setLayoutId(android.R.layout.simple_spinner_item);
		setDropDownLayoutId(android.R.layout.simple_spinner_dropdown_item);
	}
	
	private Spinner getSpinner() {
		return spinner;
	}
	
	private void setSpinner(Spinner spinner) {
		this.spinner = spinner;
	}

	private int getLayoutId() {
		return layoutId;
	}
	
	private void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}
	
	private int getDropDownLayoutId() {
		return dropDownLayoutId;
	}
	
	private void setDropDownLayoutId(int dropDownLayoutId) {
		this.dropDownLayoutId = dropDownLayoutId;
	}

	private ArrayList<String> getStringItems() {
		return stringItems;
	}

	private void setStringItems(ArrayList<String> stringItems) {
		this.stringItems = stringItems;
	}

	private ArrayList<ViewState> getViewStates() {
		return viewStates;
	}

	private void setViewStates(ArrayList<ViewState> viewStates) {
		this.viewStates = viewStates;
	}
		
	private ItemRenderer getViewListener() {
		return viewListener;
	}

	private void setViewListener(ItemRenderer viewListener) {
		this.viewListener = viewListener;
	}

	private ItemRenderer getDropDownViewListener() {
		return dropDownViewListener;
	}

	private void setDropDownViewListener(ItemRenderer dropDownViewListener) {
		this.dropDownViewListener = dropDownViewListener;
	}
		
	/**
	 * ArrayAdapter over ViewState items for one spinner. The super call passes the platform item
	 * layout and a text view id of 0, so with no renderer the platform layout's root serves as the
	 * text view and shows each item's toString.
	 */
	private static class ViewStateArrayAdapter extends ArrayAdapter<ViewState> {
		
		private Spinner spinner;
		private int layoutId;
		private int dropDownLayoutId;
		private ItemRenderer viewListener;
		private ItemRenderer dropDownViewListener;
		private LayoutInflater inflater;
		
		public ViewStateArrayAdapter(ViewState... data) {
			super(AppContext.context, android.R.layout.simple_spinner_item, 0, data);				
			
			setInflater(((Activity)AppContext.context).getLayoutInflater());
		}
		
		/**
		 * setSpinner must be called first, because attach hands this adapter to that spinner.
		 */
		public ViewStateArrayAdapter attach() {
			getSpinner().setAdapter(this);			
			return this;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// Uses the drop-down renderer when one is set, else the same path as the closed view.
			return (getDropDownViewListener() != null) ? buildDropDownView(position, convertView, parent) : buildView(position, convertView, parent);
			
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return buildView(position, convertView, parent);		
		}		
		
		/**
		 * Without a listener, ArrayAdapter draws the item in its layout. Listener exceptions are
		 * printed and replaced by an empty View.
		 */
		private View buildView(int position, View convertView, ViewGroup parent) {
			View result;
			
			if (getViewListener() == null) result = super.getView(position, convertView, parent);
			else {
				View currentView = convertView;
				// Inflates the custom layout only when no recycled view exists; a recycled view is
				// passed to the renderer for reuse.
				if (getLayoutId() > 0 && convertView == null) {
					currentView = getInflater().inflate(getLayoutId(), parent, false);
				} 
				
				try {
					final ViewState item = getItem(position);
					final ItemHolder holder = new ItemHolder(item, position, currentView, parent, getInflater());
					
					result = getViewListener().render(ViewStateArrayAdapter.this, holder);
				} catch (Exception ex) {
					ex.printStackTrace();
					result = new View(AppContext.context);
				}				
			}
			
			return result;
		}
		
		/**
		 * Unlike buildView, this method does not catch renderer exceptions, so they reach the
		 * caller.
		 */
		private View buildDropDownView(int position, View convertView, ViewGroup parent) {
			View result;
			
			if (getDropDownViewListener() == null) result = null;
			else {
				View currentView = convertView;
				if (getDropDownLayoutId() > 0 && convertView == null) {
					currentView = getInflater().inflate(getDropDownLayoutId(), parent, false);
				}
				
				final ViewState item = getItem(position);
				final ItemHolder holder = new ItemHolder(item, position, currentView, parent, getInflater());					
				result = getDropDownViewListener().render(ViewStateArrayAdapter.this, holder);
			}
			
			return result;
		}

		private Spinner getSpinner() {
			return spinner;
		}
		
		public ViewStateArrayAdapter setSpinner(Spinner spinner) {
			this.spinner = spinner;			
			return this;
		}
		
		private ItemRenderer getViewListener() {
			return viewListener;
		}
		
		public ViewStateArrayAdapter setViewListener(ItemRenderer viewListener) {
			this.viewListener = viewListener;			
			return this;
		}
		
		private int getLayoutId() {
			return layoutId;
		}

		public ViewStateArrayAdapter setLayoutId(int layoutId) {
			this.layoutId = layoutId;
			return this;
		}
		
		private LayoutInflater getInflater() {
			return inflater;
		}
		
		private void setInflater(LayoutInflater inflater) {
			this.inflater = inflater;
		}
		
		private ItemRenderer getDropDownViewListener() {
			return dropDownViewListener;
		}

		private void setDropDownViewListener(ItemRenderer dropDownViewListener) {
			this.dropDownViewListener = dropDownViewListener;
		}
		
		private int getDropDownLayoutId() {
			return dropDownLayoutId;
		}

		private void setDropDownLayoutId(int dropDownLayoutId) {
			this.dropDownLayoutId = dropDownLayoutId;
		}
	}
	
	/**
	 * Holds plain strings and turns them into an ArrayAdapter of CharSequence on attach.
	 */
	private static class StringSpinner {
		
		private Spinner spinner;
		private ArrayAdapter<CharSequence> adapter;
		private int layoutId;
		private int dropDownLayoutId;
		private ArrayList<String> items;
		
		public StringSpinner(Spinner spinner) {
			setSpinner(spinner);
			setItems(new ArrayList<String>());
			
			initDefaults();
		}
		
		public StringSpinner addItems(String... items) {
			for (String s : items) {
				getItems().add(s);
			}
			
			return this;
		}
		
		/**
		 * populate must run before setAdapter, since it creates the adapter that setAdapter reads.
		 */
		public StringSpinner attach() {
			populate();
			
			getSpinner().setAdapter(getAdapter());
			
			return this;
		}
		
		private void initDefaults() {
			setLayoutId(android.R.layout.simple_spinner_item);
			setDropDownLayoutId(android.R.layout.simple_spinner_dropdown_item);
		}
		
		/**
		 * Builds a new adapter on every call, so calling attach again does not duplicate entries.
		 */
		private void populate() {
			setAdapter(new ArrayAdapter<CharSequence>(AppContext.context, getLayoutId()));				
			getAdapter().setDropDownViewResource(getDropDownLayoutId());
			
			for (String currentItem : getItems()) {						
				getAdapter().add(currentItem);
			}
		}
		
		private ArrayAdapter<CharSequence> getAdapter() {
			return adapter;
		}

		private void setAdapter(ArrayAdapter<CharSequence> adapter) {
			this.adapter = adapter;
		}
		
		private int getLayoutId() {
			return layoutId;
		}

		public StringSpinner setLayoutId(int layoutId) {
			this.layoutId = layoutId;
			return this;
		}

		private int getDropDownLayoutId() {
			return dropDownLayoutId;
		}

		public StringSpinner setDropDownLayoutId(int dropDownLayoutId) {
			this.dropDownLayoutId = dropDownLayoutId;
			return this;
		}

		private ArrayList<String> getItems() {
			return items;
		}

		private void setItems(ArrayList<String> items) {
			this.items = items;
		}
		
		private Spinner getSpinner() {
			return spinner;
		}

		private void setSpinner(Spinner spinner) {
			this.spinner = spinner;
		}
	}
}
