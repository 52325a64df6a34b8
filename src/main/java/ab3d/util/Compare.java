/*
 * Ordering tests over plain Objects, one strict and one inclusive.
 */
package ab3d.util;

interface Compare {
    boolean lessThan(Object l, Object r);
    
    boolean lessThanOrEqual(Object l, Object r);
}
