package activesources;

public class ActiveSource {
}
