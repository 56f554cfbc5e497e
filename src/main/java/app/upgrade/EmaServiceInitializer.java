package app.upgrade;

public class EmaServiceInitializer {
}
