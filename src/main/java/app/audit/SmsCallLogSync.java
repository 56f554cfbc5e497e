package app.audit;

public class SmsCallLogSync {
}
