/*
 * Pair of values in public final fields that cannot be reassigned; either value may be null.
 */
package com.minelor.spartanwar.utils.tuple;

public class TwoTuple<A, B> {
	public final A first;
	public final B second;

	public TwoTuple(A a, B b) {
		first = a;
		second = b;
	}
}
