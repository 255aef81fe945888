/*
 * Fills a TableLayout from ViewState items through a renderer, either one item per cell across a
 * set number of columns or one item per row. build checks that items and a renderer are set,
 * clears the table and applies column shrink and stretch. It then creates enough TableRows and
 * renders each item, storing the resulting view back in that item under the key view. Row and cell
 * layout ids are reused in order when there are more rows or cells than ids.
 */
package core.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import core.TaskFailure;
import core.AppContext;
import core.ui.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TableBuilder implements Iterable<ViewState> {
	
	private TableLayout table;
	
	private ViewState[] states;
	private ArrayList<ViewState> stateList;
	private LayoutInflater inflater;
	private ItemRenderer viewListener;	
	
	private int columns;
	private boolean shrinkAllColumns;
	private boolean stretchAllColumns;
	private TableRow[] rows;
	private Mode mode;
	
	private int[] rowLayoutIds;
	private int[] cellLayoutIds;
	
	public TableBuilder(int tableId) {
		this((TableLayout)((Activity)AppContext.context).findViewById(tableId));
	}
	
	/**
	 * The columns set here is overwritten by setMode, which runs first and resets the count to 1.
	 * With no cell layout ids, CELL mode passes a null view to the listener.
	 */
	public TableBuilder(TableLayout table) {
		setTable(table);
		setInflater(((Activity)AppContext.context).getLayoutInflater());
		setRowLayoutIds(new int[0]);		
		setCellLayoutIds(new int[0]);
		setMode(Mode.CELL); 
		setColumns(3)
			.setShrinkAllColumns(true)
			.setStretchAllColumns(true);
	}
		
	public TableBuilder setItems(ViewState... data) {
		applyStates(data);
		return this;
	}
	
	public TableBuilder setItems(Iterable<ViewState> data) {
		final List<ViewState> temp = new ArrayList<ViewState>();
		for (ViewState i : data) {
			temp.add(i);
		}
		
		final ViewState[] arr = temp.toArray(new ViewState[temp.size()]);
		return setItems(arr);
	}
	
	/**
	 * Cycles through rowLayoutIds: with ids {a, 0} and 5 rows, rows 0, 2 and 4 inflate a and rows
	 * 1 and 3 are plain TableRows. Each row is added to the table as it is made, and the array is
	 * kept for the fill step.
	 */
	private void buildRows() {
		final int rowCount = countRows();
		
		int requiredLayouts = getRowLayoutIds().length;
		int currentLayout = -1;
					
		TableRow result[] = new TableRow[rowCount];
		for (int i = 0; i != rowCount; i++) {
			currentLayout++;
			if (currentLayout >= requiredLayouts) currentLayout = 0;
			
			if (requiredLayouts > 0) {
				if (getRowLayoutIds()[currentLayout] == 0) {
					result[i] = new TableRow(AppContext.context);
				} else {
					result[i] = (TableRow)getInflater().inflate(getRowLayoutIds()[currentLayout], null);
				}
			}
			else {				
				result[i] = new TableRow(AppContext.context);
			}
			
			getTable().addView(result[i]);
		}
		
		setRows(result);
	}
	
	/**
	 * Clearing first lets build run again without stacking rows. The flags only switch shrinking
	 * and stretching on, never off.
	 */
	private void applyLayout() {
		clearTable();
		
		if (isShrinkAllColumns()) {
			getTable().setShrinkAllColumns(true);
		}		
		
		if (isStretchAllColumns()) {
			getTable().setStretchAllColumns(true);
		}
	}
	
	private void clearTable() {
		getTable().removeAllViews();
	}
	
	public ViewState[] getStates() {
		return states;
	}
	
	private void applyStates(ViewState[] data) {
		this.states = data;		
		
		final ArrayList<ViewState> temp = new ArrayList<ViewState>();
		for (ViewState i : data) {
			temp.add(i);
		}
		
		setStateList(temp);
	}
	
	private ArrayList<ViewState> getStateList() {
		return stateList;
	}
	
	private void setStateList(ArrayList<ViewState> data) {
		this.stateList = data;
	}	
	
	@Override
	public Iterator<ViewState> iterator() {
		return getStateList().iterator();
	}
	
	/**
	 * Throws NullPointerException until setItems has been called.
	 */
	public int size() {
		return getStates().length;
	}
	
	private int[] getCellLayoutIds() {
		return cellLayoutIds;
	}
	
	public TableBuilder setCellLayoutIds(int... layoutIds) {
		this.cellLayoutIds = layoutIds;
		return this;
	}

	private TableLayout getTable() {
		return table;
	}

	private void setTable(TableLayout table) {
		this.table = table;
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

	public TableBuilder setViewListener(ItemRenderer viewListener) {
		this.viewListener = viewListener;
		return this;
	}

	public TableRow[] getRows() {
		return rows;
	}

	private void setRows(TableRow[] rows) {
		this.rows = rows;
	}

	private int getColumns() {
		return columns;
	}

	public TableBuilder setColumns(int columns) {
		this.columns = columns;
		return this;
	}
	
	private void fillContent() {
		if (getMode() == TableBuilder.Mode.CELL) {
			fillCells();
		}
		
		if (getMode() == TableBuilder.Mode.ROW) {
			fillRows();
		}
	}
	
	/**
	 * Removes the rows buildRows added and adds the view the renderer returns for each one
	 * instead. Row i gets item i, which matches because ROW mode forces 1 column, giving as many
	 * rows as items.
	 */
	private void fillRows() {
		int itemId = -1;
		
		getTable().removeAllViews();
		
		for (TableRow row : getRows()) {
			itemId++;
			
			row = (TableRow)getViewListener().render(TableBuilder.this, new ItemHolder(getStates()[itemId], itemId, row, null, getInflater()));
			getTable().addView(row);
			
			getStates()[itemId].set("view", row);
		}
	}
	
	/**
	 * Walks the rows left to right, taking the next item for each cell. With 7 items and 3 columns
	 * the rows get 3, 3 and 1 cells, and the break ends the last row when the items run out. The
	 * layout index cycles across all cells, not per row, and an id of 0 or less passes a null view
	 * to the renderer.
	 */
	private void fillCells() {
		int maxColumns = getColumns();
		int dataItemId = -1;
		int currentLayout = -1;
		int dataCount = size();
		int requiredLayouts = getCellLayoutIds().length;
				
		for (TableRow row : getRows()) {
			for (int col = 0; col != maxColumns; col++) {
				dataItemId++;
				currentLayout++;
				
				View cell = null;
				
				if (dataItemId >= dataCount) break;
		
				if (getCellLayoutIds().length > 0) {
					if (currentLayout >= requiredLayouts) currentLayout = 0;
					
					if (getCellLayoutIds()[currentLayout] > 0) {
						cell = getInflater().inflate(getCellLayoutIds()[currentLayout], null);
					}
				}
				
				cell = getViewListener().render(TableBuilder.this, new ItemHolder(getStates()[dataItemId], dataItemId, cell, null, getInflater()));
				row.addView(cell);
				
				getStates()[dataItemId].set("view", cell);
			}
		}	
	}
	
	/**
	 * Calling build again rebuilds the table from the current items.
	 */
	public TableBuilder build() {		
		if (getStates() == null) {
			throw new TaskFailure("Datamodels not setted");
		}
		
		if (getViewListener() == null) {
			throw new TaskFailure("setOnViewListener não definido");
		}
		
		if (getMode() == Mode.ROW) {
			setColumns(1);
		}
		
		applyLayout();		
		buildRows();
		
		fillContent();
		
		return this;
	}
	
	private boolean isShrinkAllColumns() {
		return shrinkAllColumns;
	}

	public TableBuilder setShrinkAllColumns(boolean shrinkAllColumns) {
		this.shrinkAllColumns = shrinkAllColumns;
		return this;
	}

	private boolean isStretchAllColumns() {
		return stretchAllColumns;
	}

	public TableBuilder setStretchAllColumns(boolean stretchAllColumns) {
		this.stretchAllColumns = stretchAllColumns;
		return this;
	}
	
	private int[] getRowLayoutIds() {
		return rowLayoutIds;
	}

	public TableBuilder setRowLayoutIds(int... rowLayoutIds) {
		this.rowLayoutIds = rowLayoutIds;
		return this;
	}
	
	/**
	 * Integer division rounds down, and the remainder check rounds up. For 7 items in 3
	 * columns: 7/3 = 2, remainder 1, giving 3 rows. A column count of 0 throws ArithmeticException
	 * for any non-empty state array.
	 */
	private int countRows() {
		int rows;
		final int itemCount = getStates().length;
		
		if (itemCount == 0) {
			rows = 0;
		} else if (itemCount < getColumns()) {
			rows = 1;
		} else {
			final int resto = itemCount % getColumns();
			rows = itemCount / getColumns();
			if (resto > 0) rows++;
		}
		
		return rows;
	}
	
	private TableBuilder.Mode getMode() {
		return mode;
	}

	/**
	 * Resets the column count to 1, so setColumns must follow setMode to take effect.
	 */
	public TableBuilder setMode(TableBuilder.Mode mode) {
		this.mode = mode;
		setColumns(1);
		return this;
	}
	
	/**
	 * Only one layout array is replaced, chosen by mode. setColumns runs after setMode so the
	 * given count survives its reset.
	 */
	public TableBuilder withMode(TableBuilder.Mode mode, int layoutId, int columns, ItemRenderer viewListener) {
		setMode(mode);
		if (mode == Mode.CELL) setCellLayoutIds(layoutId);
		else setRowLayoutIds(layoutId);
		setViewListener(viewListener);
		setColumns(columns);
		return this;
	}
	
	/**
	 * Passes 1 column, the count setMode resets to; build() forces 1 in ROW mode anyway.
	 */
	public TableBuilder withMode(TableBuilder.Mode mode, int layoutId, ItemRenderer viewListener) {
		return withMode(mode, layoutId, 1, viewListener);
	}
	
	public static enum Mode {
		CELL,
		ROW;
	}
}
