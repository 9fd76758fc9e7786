/*
 * Factory for TwoTuple that lets the compiler infer both type arguments.
 */
package com.minelor.spartanwar.utils.tuple;

public class Tuple {
	public static <A, B> TwoTuple<A, B> tuple(A a, B b) {
		return new TwoTuple<A, B>(a, b);
	}
}
