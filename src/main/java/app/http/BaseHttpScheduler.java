package app.http;

public class BaseHttpScheduler {
}
