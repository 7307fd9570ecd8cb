/*
 * Returns the int sum of its two arguments, wrapping on overflow.
 */
package demo;

public class Calc {
  public static int add(int a, int b) {
    return a + b;
  }
}
