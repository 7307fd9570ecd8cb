/*
 * JUnit 4 tests of Calc.add: one prints and passes, one expects 4 and fails.
 */
package demo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CalcTest {
  @Test
  public void adds() {
    System.out.println("adding");
    assertEquals(3, Calc.add(1, 2));
  }

  @Test
  public void fails() {
    assertEquals(4, Calc.add(1, 2));
  }
}
