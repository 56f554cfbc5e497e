/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.solrator.identityGuard.mobilesc.sdk;

@SuppressWarnings("unused")
class UnusedPlaceholder
{
}
