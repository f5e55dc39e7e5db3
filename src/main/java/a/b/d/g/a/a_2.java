/*
 * Declares an empty interface that has no methods in this package.
 */
package a.b.d.g.a;

public interface a_2 {
}
