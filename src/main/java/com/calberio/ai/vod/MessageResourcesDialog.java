/*
 * Wraps a Dialog that shows an inflated option layout at full width, with a custom style and
 * window animation. Each direct LinearLayout child of that layout becomes a clickable option. A
 * click passes the child's view id to the registered OnResourceSelectedListener and then closes
 * the dialog through cancel(), so a registered OnCancelListener also fires after a selection.
 */
package com.calberio.ai.vod;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.calberio.ai.R;

@SuppressLint("InflateParams")

public class MessageResourcesDialog {

	private Dialog dialog;
	private OnResourceSelectedListener listener;
	private DialogInterface.OnCancelListener cancelListener;
	private int layoutRes;

	public MessageResourcesDialog(Context context)
	{
		init(context);
	}

	public MessageResourcesDialog(Context context,int layoutRes)
	{
		this.layoutRes = layoutRes;
		init(context);
	}

	@SuppressWarnings("deprecation")
	private void init(Context context)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		// A layoutRes of 0 (the field default when the one-argument constructor is used) selects
		// the built-in layout; the root of either layout must be a LinearLayout or the cast
		// throws.
		LinearLayout layout = (LinearLayout) inflater.inflate(layoutRes==0?R.layout.dialog_message_resources:layoutRes, null);
		dialog = new Dialog(context,R.style.transparentFrameWindowStyle);
		dialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		Window window = dialog.getWindow();
		window.setWindowAnimations(R.style.main_menu_animstyle);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.x = 0;
		// The context must be an Activity or this cast throws; the y offset is the display height
		// in pixels, read through the deprecated Display.getHeight().
		lp.y = ((Activity) context).getWindowManager().getDefaultDisplay().getHeight();
		lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		lp.height= android.view.WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.onWindowAttributesChanged(lp);
		dialog.setCanceledOnTouchOutside(true);
		
		// 每个LinearLayout子项作为一个可点击的选项
		for(int i=0;i<layout.getChildCount();i++)
		{
			
			View child = layout.getChildAt(i);
			// Only direct LinearLayout children get a listener, so nested layouts and views of
			// other types are not options.
			if(child instanceof LinearLayout)
			{
				child.setOnClickListener(new ButtonClickListener());
			}
		}
		if(cancelListener!=null)
		{
			dialog.setOnCancelListener(cancelListener);
		}
	}
	
	public void dismiss() {
		if(dialog!=null && dialog.isShowing())
		{
			dialog.cancel();
		}
	}

	public void setListener(OnResourceSelectedListener l) {
		this.listener = l;
	}
	
	public void setOnCancelListener(DialogInterface.OnCancelListener l) {
		this.cancelListener = l;
		if(dialog!=null)
		{
			dialog.setOnCancelListener(l);
		}
	}
	

	public void show() {
		// Because it cancels first, calling show() on an open dialog fires the cancel listener
		// before the dialog is shown again.
		dismiss();
		if(dialog!=null && !dialog.isShowing())
		{
			dialog.show();
		}
	}

	class ButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			if (listener != null)
				listener.onResourceSelected(v.getId());
			dismiss();
		}
	}
	
	public interface OnResourceSelectedListener {
		/**
		 * 选择资源
		 */
		void onResourceSelected(int id);
	}
	
	
	
}
