package apps;

public class ApplicationEntry {
}
