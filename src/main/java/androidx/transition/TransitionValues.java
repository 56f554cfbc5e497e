package androidx.transition;

public class TransitionValues {
}
