/*
 * Long-click callback that also passes a data item of the given type.
 */
package de.sydevia.mobile.android.smslib.view;

import android.view.View;

public interface OnLongClickWithDataListener<DataType> {
  public void onLongClick(View v, DataType data);
}
