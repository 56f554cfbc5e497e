package y5;

import java.util.Calendar;

//*** Generates trigger times at monthly intervals.

public class MonthlyPolicy extends PeriodPolicy {
	// Constructors
	public MonthlyPolicy()  {
		this(null);		// Delegate.
	}

	public MonthlyPolicy(String arg) {
		super("monthly policy", arg);
	}

	// Set trigger time
	// Normalised to start of the month.
	@Override
	protected void setTimeOfDay(Calendar schedule, int hours, int minutes) {
		// Day 1 keeps month steps from clamping: January 31 plus one month would give February 28,
		// but January 1 gives February 1.
		schedule.set(Calendar.DAY_OF_MONTH, 1);
		schedule.set(Calendar.HOUR_OF_DAY, hours);
		schedule.set(Calendar.MINUTE, minutes);
		schedule.set(Calendar.SECOND, 0);
		schedule.set(Calendar.MILLISECOND, 0);
	}

	// Rewind trigger times by a month.
	@Override
	protected void rewindOnePeriod(Calendar schedule) {
		schedule.add(Calendar.MONTH, -1);
	}

	// Advance trigger times by a month.
	@Override
	protected void advanceOnePeriod(Calendar schedule) {
		schedule.add(Calendar.MONTH, 1);
	}
}
