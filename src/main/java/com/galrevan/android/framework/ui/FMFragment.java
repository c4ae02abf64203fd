/*
 * Fragment base that inflates a layout resource once, optionally stacks an FMFragmentBar above it,
 * and keeps the resulting view so it can be handed back when the view is created again, for
 * example on return from the back stack. Subclasses hook in through viewDidLoad, called only for
 * the first created view, and viewDidAppear and viewDidDisappear, called from onResume and onPause
 * with the kept view. setVariable, getVariable and removeVariable delegate to a private DataObject
 * held per fragment.
 */
package com.galrevan.android.framework.ui;

import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.galrevan.android.framework.activity.FMFragmentActivity;
import com.galrevan.android.framework.dataobject.DataObject;

public class FMFragment extends Fragment
{
	protected static final int fragmentBarId = 70391143;
	/**
	 * Cleared after the first viewDidLoad call, so that hook runs once per fragment instance.
	 */
	private boolean isNew = true;

	private int layoutResId = 0;
	public String title = new String();
	public Object object = null;
	public FMFragmentBar fragmentBar = null;
	public boolean hidesBackButton = false;
	public ViewGroup view = null;

	private DataObject data = new DataObject();

	public boolean hasNavigationBar = true;

	public FMFragment setLayoutResourceId(final int aResId){
		layoutResId = aResId;
		return this;
	}
	
	/**
	 * Same effect as setLayoutResourceId; both return this for chaining and must be called before
	 * onCreateView, since a zero id yields no view.
	 */
	public FMFragment initWithLayoutResourceId(final int aResId){
		layoutResId = aResId;
		return this;
	}

	public FMFragmentActivity getFragmentActivity(){
		return ((FMFragmentActivity)getActivity());
	}

	/**
	 * Unless hidesBackButton is set beforehand, the left slot gets an untitled button that pops
	 * the activity's fragment back stack. The host activity must be an FMFragmentActivity.
	 */
	protected FMFragmentBar initFragmentBar()
	{
		FMFragmentActivity a = (FMFragmentActivity)getActivity();

		FMFragmentBar bar = new FMFragmentBar(a);

		if (hidesBackButton == false) {
			bar.setLeftButton(bar.createFragmentButton(null, new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					getActivity().getSupportFragmentManager().popBackStack();
				}
			}));
		}

		return bar;

	}
	
	private ViewGroup addFragmentBarWithView(ViewGroup vv)
	{
		FMFragmentActivity a = (FMFragmentActivity)getActivity();
		
		LinearLayout container = new LinearLayout(a);
		container.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT);
				
		container.setLayoutParams(containerParams);

		// initFragmentBar can be overridden to customize the bar
		FMFragmentBar fb = initFragmentBar();
		// Heights are split by weight: 44 for the bar and 431 - 44 = 387 for the content, so the
		// bar takes 44/431 of the container height.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
				0, 
				44.0f);
		
		fb.setId(fragmentBarId);
		fb.setLayoutParams(params);
		container.addView(fb);

		fragmentBar = fb;
		
		LinearLayout.LayoutParams dataViewParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				0, 
				431.0f - 44.0f);
		
		vv.setLayoutParams(dataViewParams);
		container.addView(vv);
		
		return container;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// view is null if no layout id was set or inflation failed.
		viewDidAppear(view);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		viewDidDisappear(view);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		// A view kept from an earlier onCreateView is detached from its old parent and shown again.
		if (view != null) 
		{            
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) 
				parent.removeView(view);
			if (parent != null) parent.invalidate();
			return view;
		}

		try {
			
			if (layoutResId == 0) return null;
			
			ViewGroup vv = (ViewGroup) inflater.inflate(layoutResId, container, false);
			
			if (hasNavigationBar == true){
				// wrap the layout together with the fragment bar
				vv = addFragmentBarWithView(vv);
			}
			
			view = vv;

			// viewDidLoad runs only for the first created view, which is kept for the back stack.
			if (isNew) {
				viewDidLoad(vv, container, savedInstanceState);

				isNew = false;
			}

			return vv;

		} catch (InflateException ex){
			ex.printStackTrace();
		}

		// If inflation fails, the error is printed and no view (null) is returned.
		return view;
	}
	
	public void setVariable(String key, Object object){
		data.setVariable(key, object);
	}
	
	public Object getVariable(String key){
		return data.getVariable(key);
	}
	
	public void removeVariable(String key){
		data.removeVariable(key);
	}
	
	protected void viewDidLoad(ViewGroup view, ViewGroup container, Bundle savedInstanceState){
	}
	
	protected void viewDidAppear(ViewGroup view){
	}
	
	protected void viewDidDisappear(ViewGroup view){
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
	}
}
