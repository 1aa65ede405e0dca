/*
 * Declares an empty final class with no fields or methods; nothing can subclass it.
 */
package com.qualadex.android;

final public class EmptyPlaceholderJ {
}
