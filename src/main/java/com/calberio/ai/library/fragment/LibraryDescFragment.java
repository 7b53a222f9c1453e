/*
 * Shows the library description text in a TextView that scrolls on its own inside a scrolling
 * parent.
 */
package com.calberio.ai.library.fragment;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.BaseFragment;

public class LibraryDescFragment extends BaseFragment{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_lib_index_desc, null);
        TextView textView = rootView.findViewById(R.id.text_tv);
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());
        // While a finger is on the text, the parent is told not to intercept touches, so a drag
        // scrolls the text rather than the container. On ACTION_UP, interception is allowed again.
        textView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Disallow the touch request for parent scroll on touch of child view
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // When the finger is released
                if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
                {
                    // Allow parent scrolling
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                // Returning false leaves the event to the TextView, whose ScrollingMovementMethod
                // performs the scroll.
                return false;
            }
        });
    }
}
