package app.jobs;

public class StoreAppFeedbackJob {
}
