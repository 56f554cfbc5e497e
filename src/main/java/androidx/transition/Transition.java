package androidx.transition;

public class Transition {
}
