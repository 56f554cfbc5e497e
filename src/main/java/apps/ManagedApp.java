package apps;

public class ManagedApp {
}
