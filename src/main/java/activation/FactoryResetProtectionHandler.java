package activation;

public class FactoryResetProtectionHandler {
}
