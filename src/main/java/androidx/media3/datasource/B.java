/*
 * Declares an empty final class that holds no state and defines no behaviour.
 */
package androidx.media3.datasource;

public final class B {
}
