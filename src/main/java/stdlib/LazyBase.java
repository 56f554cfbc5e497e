/*
 * Package-private class adding nothing to LazyJvmKt; LazyKt extends it.
 */
package stdlib;

class LazyBase extends LazyJvmKt {
}
