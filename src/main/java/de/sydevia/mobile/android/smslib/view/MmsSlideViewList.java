/*
 * A vertical list of MMS slide views addressed by child index, which adds slide views on demand.
 */
package de.sydevia.mobile.android.smslib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MmsSlideViewList extends LinearLayout {
  public MmsSlideViewList(Context context) {
    super(context);
  }

  public MmsSlideViewList(Context context, AttributeSet attrs) {
    super(context, attrs);

  }

  public MmsSlideViewList(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

  }

  public MmsSlideView getFirstSlideView() {
    return getOrAddSlideView(0);
  }
  
  public MmsSlideView getSlideView(int index) {
    // Assumes every child is an MmsSlideView; an index out of range gives null.
    return (MmsSlideView)getChildAt(index);
  }

  public void reduceSlideViewsToOne() {
    while(getChildCount() > 1) {
      removeViewAt(getChildCount()-1);
    }
  }
  
  public MmsSlideView getOrAddSlideView(int index) {
    // if there is no slideview for the index, add one
    if(index > getChildCount()-1) {
      addView(new MmsSlideView(getContext()), index);
    }
    return getSlideView(index);
  }
}
