/*
 * Click callback that also passes a data item of the given type.
 */
package de.sydevia.mobile.android.smslib.view;

import android.view.View;

public interface OnClickWithDataListener<DataType> {
  public void onClick(View v, DataType data);
}
