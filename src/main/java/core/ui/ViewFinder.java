/*
 * Looks up views by id and casts them to widget types, searching either the activity taken from
 * AppContext.context or a root view set with withRoot. The root applies only to the next lookup,
 * because findView clears it afterwards unless setKeepRoot(true) was called.
 */
package core.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import core.AppContext;

public class ViewFinder {

	private android.app.Activity activity;
	private View root;
	
	private boolean keepRoot;

	public ViewFinder() {
		setActivity((android.app.Activity)AppContext.context);
		setKeepRoot(false);
	}	
	
	private void setActivity(android.app.Activity activity) {
		this.activity = activity;
	}
	
	private android.app.Activity getActivity() {
		return activity;
	}
	
	private View getRoot() {
		return root;
	}

	private void setRoot(View root) {
		this.root = root;
	}
	
	public ViewFinder withRoot(View root) {
		setRoot(root);
		return this;
	}
	
	/**
	 * Resolves the root in the activity; an unknown id sets a null root, so the next lookup falls
	 * back to the activity.
	 */
	public ViewFinder withRoot(int id) {
		withRoot(getActivity().findViewById(id));
		return this;
	}
	
	public boolean hasView(int id) {
		return findView(id) != null;
	}
	
	public Button button(int id) {		
		return (Button)findView(id);
	}
	
	public TextView textView(int id) {		
		return (TextView)findView(id);
	}
	
	public EditText editText(int id) {		
		return (EditText)findView(id);
	}
	
	public Spinner spinner(int id) {
		return (Spinner)findView(id);
	}
	
	public CheckBox checkBox(int id) {
		return (CheckBox)findView(id);
	}
	
	public ImageView imageView(int id) {
		return (ImageView)findView(id);
	}
	
	public ScrollView scrollView(int id) {
		return (ScrollView)findView(id);
	}
	
	public View view(int id) {
		return (View)findView(id);
	}
	
	public ViewGroup viewGroup(int id) {
		return (ViewGroup)findView(id);
	}
	
	public TableLayout tableLayout(int id) {
		return (TableLayout)findView(id);
	}
	
	/**
	 * A missing id yields null, which each typed method passes on as null. A view of another type
	 * makes the cast in that typed method throw ClassCastException.
	 */
	private Object findView(int id) {
		View view = null;
		if (getRoot() == null) view = getActivity().findViewById(id);
		else view = getRoot().findViewById(id);
		if (!isKeepRoot()) setRoot(null);
		return view;
	}

	private boolean isKeepRoot() {
		return keepRoot;
	}
	
	public ViewFinder setKeepRoot(boolean keepRoot) {
		this.keepRoot = keepRoot;
		return this;
	}	
}
