/*
 * Declares an empty final class with no fields or methods, so its instances carry no state.
 */
package com.solmetro.gd.status;

final public class StateHolder {}
