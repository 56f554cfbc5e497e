package app.config;

public interface RebootBanner {
}
