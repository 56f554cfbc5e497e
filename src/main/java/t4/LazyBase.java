package t4;

/**
 * Has no members. Its static lazy comes from LazyJvmKt.
 */
class LazyBase extends LazyJvmKt {
}
