/*
 * Declares an empty class with no fields or methods.
 */
package com.minelor.spartanwar.google.gpgs;

public class GameServiceUtils {
}
