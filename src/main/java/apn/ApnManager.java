package apn;

public interface ApnManager {
}
