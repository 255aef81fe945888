/*
 * Binds an array of ViewState items to a ListView or GridView. setItems stores the items as an
 * array and as a list, then tells the attached view to refresh. getCount, getItem and getView
 * index the array, while iteration uses the list. build attaches the adapter, and setLayout
 * supplies the row layout and the renderer that fills each row through an ItemHolder.
 */
package core.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;

import core.TaskFailure;
import core.AppContext;
import core.ui.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter over a ViewState array that the caller's ItemRenderer renders. Both getCount and
 * iteration fail until setItems is called.
 */
public class ListBuilder extends BaseAdapter implements Iterable<ViewState> {
	
	private boolean debug;
	
	private ArrayList<ViewState> itemList;	

	private AbsListView listView;	
	private LayoutInflater inflater;
	
	private int layoutId;
	private ItemRenderer viewListener;

	/**
	 * Replaced whole by each setItems call, together with itemList, which holds the same items in
	 * the same order.
	 */
	private ViewState[] items;
		
	public ListBuilder(int viewId) {		
		this((AbsListView)((Activity)AppContext.context).findViewById(viewId));
	}
	
	public ListBuilder(AbsListView listView) {
		setListView(listView);
		setInflater(((Activity)AppContext.context).getLayoutInflater());
	}
	
	public ListBuilder setItems(ViewState... data) {
		applyItems(data);		
		notifyDataSetChanged();
		return this;
	}
	
	/**
	 * Copies the iterable into an array and delegates, so later additions to the source collection
	 * are not seen.
	 */
	public ListBuilder setItems(Iterable<ViewState> data) {
		final List<ViewState> temp = new ArrayList<ViewState>();
		for (ViewState d : data) {
			temp.add(d);
		}
		
		final ViewState[] arr = temp.toArray(new ViewState[temp.size()]);
		return setItems(arr);
	}
	
	@Override
	public int getCount() {		
		return getItems().length;
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	public ViewState getItemAt(int position) {
		return getItems()[position];
	}

	@Override
	public long getItemId(int position) {
		// Uses the item's id entry as an int when present, else the position; an item with id 42
		// at position 3 gets id 42.
		return getItems()[position].hasKeys(new String[]{"id"}) ? getItems()[position].get("id").asInt() : position;
	}

	/**
	 * Returns null when no renderer is set. A layout is inflated only when the list offers no
	 * recycled view and the layout id is positive; otherwise the recycled view, or null, goes to
	 * the renderer. Renderer exceptions are rethrown as TaskFailure, except in debug mode, where
	 * they are printed and an empty View is returned in their place.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		View result = null;
		
		if (getViewListener() != null) {		
			View currentView = convertView;
			if (getLayoutId() > 0 && convertView == null) {
				currentView = getInflater().inflate(getLayoutId(), parent, false);
			} 
			
			try {
				final ViewState item = getItems()[position];			
				final ItemHolder holder = new ItemHolder(item, position, currentView, parent, getInflater());
				
				result = getViewListener().render(ListBuilder.this, holder);
			} catch (Exception ex) {
				if (!isDebug()) throw new TaskFailure(ex.getMessage(), ex.getStackTrace());							
				ex.printStackTrace();
				result = new View(AppContext.context);
			}
		}
						
		return result;
	}

	private ViewState[] getItems() {
		return items;
	}
	
	/**
	 * data must be non-null, because the copy loop iterates it.
	 */
	private void applyItems(ViewState[] data) {
		items = data;		
		
		final ArrayList<ViewState> temp = new ArrayList<ViewState>();
		for (ViewState d : data) {
			temp.add(d);
		}
		
		setItemList(temp);
	}

	private LayoutInflater getInflater() {
		return inflater;
	}
	
	private void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}
	
	private ItemRenderer getViewListener() {
		return viewListener;
	}
	
	public ListBuilder setViewListener(ItemRenderer listener) {
		viewListener = listener;		
		return this;
	}	

	private AbsListView getListView() {
		return listView;
	}
	
	private void setListView(AbsListView listView) {
		this.listView = listView;
	}
	
	/**
	 * Tries a ListView cast, then a GridView cast, discarding the exception of each; any other
	 * AbsListView subtype is left without this adapter.
	 */
	public ListBuilder build() {		
		try {
			((ListView)getListView()).setAdapter(this);
			return this;
		} catch (Exception ex) {
		}
		
		try {
			((GridView)getListView()).setAdapter(this);
		} catch (Exception ex2) {
		}
		
		return this;
	}

	private int getLayoutId() {
		return layoutId;
	}
	
	public ListBuilder setLayoutId(int layoutId) {
		this.layoutId = layoutId;		
		return this;
	}
	
	public ListBuilder setLayout(int layoutId, ItemRenderer listener) {
		setLayoutId(layoutId);
		setViewListener(listener);
		return this;
	}
	
	@Override
	public Iterator<ViewState> iterator() {
		return getItemList().iterator();
	}
	
	private boolean isDebug() {
		return debug;
	}
	
	private ArrayList<ViewState> getItemList() {
		return itemList;
	}

	private void setItemList(ArrayList<ViewState> itemList) {
		this.itemList = itemList;
	}
}
