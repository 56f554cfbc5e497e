/*
 * Callback interface that receives one string token per result.
 */
package severity;

public interface ResultListener {
    void onResult(String token);
}
