package app.security;

public class ObriZoHandler {
}
