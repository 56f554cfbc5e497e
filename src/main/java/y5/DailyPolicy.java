package y5;

import java.util.Calendar;

//*** Generates trigger times at daily intervals.
public final class DailyPolicy extends PeriodPolicy {
	// Constructors
	public DailyPolicy()  {
		this(null);		// Delegate.
	}

	public DailyPolicy(String arg) {
		super("daily policy", arg);
	}

	// Set trigger time
	@Override
	protected void setTimeOfDay(Calendar schedule, int hours, int minutes) {
		schedule.set(Calendar.HOUR_OF_DAY, hours);
		schedule.set(Calendar.MINUTE, minutes);
		// Seconds and milliseconds are zeroed so every trigger falls exactly on the given minute.
		schedule.set(Calendar.SECOND, 0);
		schedule.set(Calendar.MILLISECOND, 0);
	}

	// Rewind trigger times by a day.
	@Override
	protected void rewindOnePeriod(Calendar schedule) {
		// Calendar.add rolls across month and year ends, so March 1 becomes the last day of
		// February.
		schedule.add(Calendar.DAY_OF_MONTH, -1);
	}

	// Advance trigger times by a day.
	@Override
	protected void advanceOnePeriod(Calendar schedule) {
		schedule.add(Calendar.DAY_OF_MONTH, 1);
	}
}
