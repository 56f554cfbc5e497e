package applog;

public class AppLog {
}
