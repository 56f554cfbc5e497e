package y5;

import java.util.Calendar;

//*** Base of the policies that trigger at a fixed time of day once per period (day, month...).
//*** The argument is the time of day as "HH:mm"; without one the period starts at midnight.
public abstract class PeriodPolicy implements PolicyHandler {
	private final String name;
	private final int hours;
	private final int minutes;
	private long nextTrigger;

	// Constructors
	protected PeriodPolicy(String name, String arg) {
		this.name = name;
		if (arg == null) {
			hours = 0;
			minutes = 0;
		} else {
			String[] parts = arg.trim().split(":");
			try {
				hours = Integer.parseInt(parts[0].trim());
				minutes = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
			} catch (NumberFormatException ex) {
				throw new IllegalArgumentException("Invalid time for " + name + ": " + arg, ex);
			}
			if (parts.length > 2 || hours < 0 || hours > 23 || minutes < 0 || minutes > 59)
				throw new IllegalArgumentException("Invalid time for " + name + ": " + arg);
		}
		nextTrigger = computeNextTrigger();
	}

	// Set trigger time
	protected abstract void setTimeOfDay(Calendar schedule, int hours, int minutes);

	// Rewind trigger times by one period.
	protected abstract void rewindOnePeriod(Calendar schedule);

	// Advance trigger times by one period.
	protected abstract void advanceOnePeriod(Calendar schedule);

	// The signature stays valid until the next trigger time is reached.
	@Override
	public boolean verifySignature(byte[] signature) {
		return System.currentTimeMillis() < nextTrigger;
	}

	// Check if the policy matches the given name.
	@Override
	public boolean matches(String name) {
		return this.name.equals(name);
	}

	// Reset policy state: the next trigger is counted from now.
	@Override
	public void reset() {
		nextTrigger = computeNextTrigger();
	}

	// The first trigger time after now: today's (this period's) trigger, stepped back one period
	// if it lies ahead, then forward until it is past now.
	private long computeNextTrigger() {
		Calendar now = Calendar.getInstance();
		Calendar schedule = (Calendar) now.clone();
		setTimeOfDay(schedule, hours, minutes);
		if (schedule.after(now))
			rewindOnePeriod(schedule);
		while (!schedule.after(now))
			advanceOnePeriod(schedule);
		return schedule.getTimeInMillis();
	}
}
