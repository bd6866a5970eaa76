package app.navigation;

import androidx.fragment.app.FragmentActivity;

import com.android.datetimepicker.time.RadialPickerLayout;

import java.util.Calendar;
import java.util.Date;

public class TimePickerHandler  implements b.a.a.b.b_2.c_2, b.a.a.c.e_2.g_2 {

    public interface Callback  {
	public void onDateTimeSelected(Date date);
    }
    public FragmentActivity activity;
    public Calendar calendar = Calendar.getInstance();


    public boolean dateSet = false;
    public final Callback callback;
    public TimePickerHandler(FragmentActivity activityCreateJob, Callback callback) {
	this.activity = activityCreateJob;
	this.callback = callback;
    }



    /**
     * Sets only hour and minute on the stored calendar, so date and seconds remain as set earlier;
     * the combined time then goes to the callback.
     */
    public void a(RadialPickerLayout view, int hourOfDay, int minute) {
	calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
	calendar.set(Calendar.MINUTE, minute);

	callback.onDateTimeSelected(calendar.getTime());
    }
}
