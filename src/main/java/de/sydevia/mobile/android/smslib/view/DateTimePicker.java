/*
 * Combines a date picker and a 24-hour time picker, inflated from a layout, into one view. Both
 * start from XML attributes or, where an attribute is absent, the current time. A change in either
 * picker is forwarded as a single callback carrying the full date and time: each picker's listener
 * reads the other picker's current values. Saved state holds only the super state plus hour and
 * minute. The single-field date setters read the other two fields back and pass all three to
 * updateDate.
 */
package de.sydevia.mobile.android.smslib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.util.Log;

import java.util.Calendar;

public class DateTimePicker extends LinearLayout {
  /**
   * Keys for the Bundle built in onSaveInstanceState; the class-name prefix keeps them distinct
   * from other entries.
   */
  private static final String STATE_SUPER = "de.sydevia.mobile.android.smslib.view.DateTimePicker:superState";
  private static final String STATE_HOUR = "de.sydevia.mobile.android.smslib.view.DateTimePicker:hour";
  private static final String STATE_MINUTE = "de.sydevia.mobile.android.smslib.view.DateTimePicker:minute";

  private static final String TAG = "DateTimePicker";

  /**
   * The callback used to indicate the user changes the date or time.
   */
  public interface OnDateTimeChangedListener {
    void onDateTimeChanged(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute);
  }

  private final DatePicker datePicker;
  private final TimePicker timePicker;
  /**
   * Null means no callback; both picker listeners check it before reading any values, so changes
   * before a listener is set are dropped.
   */
  private OnDateTimeChangedListener onDateTimeChangedListener;

  public DateTimePicker(Context context) {
    this(context, null);
  }

  public DateTimePicker(Context context, AttributeSet attrs) {
    super(context, attrs);

    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // attachToRoot is true, so the layout's pickers become children of this view and the
    // findViewById calls below can find them.
    inflater.inflate(R.layout.datetime_picker, this, true);
    
    // Supplies the fallback value for each attribute below that is missing from the XML.
    final Calendar calendar = Calendar.getInstance();

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DataTimePicker);
    final int _currentYear = a.getInt(R.styleable.DataTimePicker_year, calendar.get(Calendar.YEAR));
    // Month is zero-based like Calendar.MONTH and DatePicker, e.g. March is 2; an XML month
    // attribute is passed on unchanged, so it must use the same convention.
    final int _currentMonth = a.getInt(R.styleable.DataTimePicker_month, calendar.get(Calendar.MONTH));
    final int _currentDay = a.getInt(R.styleable.DataTimePicker_day, calendar.get(Calendar.DAY_OF_MONTH));
    final int _currentHour = a.getInt(R.styleable.DataTimePicker_hour, calendar.get(Calendar.HOUR_OF_DAY));
    final int _currentMinute = a.getInt(R.styleable.DataTimePicker_minute, calendar.get(Calendar.MINUTE));
    a.recycle();
    
    datePicker = (DatePicker) findViewById(R.id.datetime_picker_date_picker);

    // init sets the start date and registers the change listener in one call.
    datePicker.init(_currentYear, _currentMonth, _currentDay,
        new DatePicker.OnDateChangedListener() {
          @Override
          public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {         
            if (onDateTimeChangedListener != null) {
              // The time picker supplies the unchanged hour and minute so the callback carries a
              // complete date-time.
              int hour = timePicker.getCurrentHour();
              int minute = timePicker.getCurrentMinute();
              
              Log.d(TAG, String.format("change date: %d-%d-%d %d:%d", year, monthOfYear, dayOfMonth, hour, minute));
              
              onDateTimeChangedListener.onDateTimeChanged(year, monthOfYear, dayOfMonth, hour, minute);
            }
          }
        });

    timePicker = (TimePicker) findViewById(R.id.datetime_picker_time_picker);
    // Hours range 0–23 in this mode; setIs24HourView can switch it later.
    timePicker.setIs24HourView(true);
    timePicker.setCurrentHour(_currentHour);
    timePicker.setCurrentMinute(_currentMinute);
    timePicker.setEnabled(true);
    timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
      @Override
      public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        if (onDateTimeChangedListener != null) {
          // The date picker supplies the unchanged date fields, with the month still zero-based.
          int year = datePicker.getYear();
          int month = datePicker.getMonth();
          int dayOfMonth = datePicker.getDayOfMonth();
          
          Log.d(TAG, String.format("change time: %d-%d-%d %d:%d", year, month, dayOfMonth, hourOfDay, minute));
          
          onDateTimeChangedListener.onDateTimeChanged(year, month, dayOfMonth, hourOfDay, minute);
        }
      }
    });
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    // A Bundle is returned as the Parcelable so the super state and the time fields travel
    // together under separate keys.
    Bundle b = new Bundle();
    b.putParcelable(STATE_SUPER, super.onSaveInstanceState());
    b.putInt(STATE_HOUR, timePicker.getCurrentHour());
    b.putInt(STATE_MINUTE, timePicker.getCurrentMinute());
    return b;
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    // Only a Bundle is restored; any other state object is ignored.
    if (state != null && state instanceof Bundle) {
      super.onRestoreInstanceState(((Bundle) state).getParcelable(STATE_SUPER));
      timePicker.setCurrentHour(((Bundle) state).getInt(STATE_HOUR));
      timePicker.setCurrentMinute(((Bundle) state).getInt(STATE_MINUTE));
    }
  }

  public void setOnDateTimeChangedListener(
      OnDateTimeChangedListener onDateTimeChangedListener) {
    this.onDateTimeChangedListener = onDateTimeChangedListener;
  }

  /**
   * Sets the date first, then hour, then minute, so a listener may be called once per step.
   */
  public void updateDateTime(int year, int monthOfYear, int dayOfMonth, int currentHour, int currentMinute) {
    updateDate(year, monthOfYear, dayOfMonth);
    updateTime(currentHour, currentMinute);
  }

  public void updateDate(int year, int monthOfYear, int dayOfMonth) {
    datePicker.updateDate(year, monthOfYear, dayOfMonth);
  }
  
  public void updateTime(int currentHour, int currentMinute) {
    setHour(currentHour);
    setMinute(currentMinute);
  }

  public void setIs24HourView(boolean is24HourView) {
    timePicker.setIs24HourView(is24HourView);
  }

  public int getYear() {
    return datePicker.getYear();
  }
  
  /**
   * Keeps the current month and day, so only the year changes.
   */
  public void setYear(int year) {
    updateDate(year, getMonth(), getDayOfMonth());
  }
  
  public void setMonth(int month) {
    updateDate(getYear(), month, getDayOfMonth());
  }
 
  public void setDayOfMonth(int day) {
    updateDate(getYear(), getMonth(), day);
  }
  
  public int getMonth() {
    return datePicker.getMonth();
  }
  
  public int getDayOfMonth() {
    return datePicker.getDayOfMonth();
  }
  
  public int getCurrentHour() {
    return timePicker.getCurrentHour();
  }
  
  /**
   * Goes straight to the time picker, whose change listener may then fire the combined callback.
   */
  public void setHour(int currentHour) {
    timePicker.setCurrentHour(currentHour);
  }
  
  public void setMinute(int currentMinute) {
    timePicker.setCurrentMinute(currentMinute);
  }

  public int getCurrentMinute() {
    return timePicker.getCurrentMinute();
  }
}
