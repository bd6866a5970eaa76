/*
 * Drives a two-step pick, date first and then time, and reports a single Date to a callback. As a
 * date picker's listener, onDateSet stores the date in calendar and opens a 24-hour
 * TimePickerDialog seeded with the calendar's hour and minute. onTimeSet then sets the hour and
 * minute and reports the resulting time, while cancelling the time picker reports null.
 */
package app.navigation;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;

import java.util.Calendar;
import java.util.Date;

public class TimePickerHandler  implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, DialogInterface.OnCancelListener {

    public interface Callback  {
	public void onDateTimeSelected(Date date);
    }
    public FragmentActivity activity;
    /**
     * Starts at the current time. Seconds and milliseconds are never reset, so the reported Date
     * keeps the values from the moment this handler was created.
     */
    public Calendar calendar = Calendar.getInstance();


    public boolean dateSet = false;
    public final Callback callback;
    public TimePickerHandler(FragmentActivity activityCreateJob, Callback callback) {
	this.activity = activityCreateJob;
	this.callback = callback;
    }



    /**
     * Keeps the picked date and asks for the time.
     */
    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
	calendar.set(year, monthOfYear, dayOfMonth);
	TimePickerDialog timePicker = TimePickerDialog.newInstance(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
	timePicker.setOnCancelListener(this);
	// Uses the framework fragment manager, because this picker's dialog is shown through
	// android.app.FragmentManager.
	timePicker.show(activity.getFragmentManager(), "timePicker");
    }

    /**
     * A cancelled picker answers null.
     */
    public void onCancel(DialogInterface dialog) {
	callback.onDateTimeSelected(null);
    }

    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
	calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
	calendar.set(Calendar.MINUTE, minute);

	callback.onDateTimeSelected(calendar.getTime());
    }
}
