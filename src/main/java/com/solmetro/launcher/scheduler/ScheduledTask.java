package com.solmetro.launcher.scheduler;

public class ScheduledTask {
}
