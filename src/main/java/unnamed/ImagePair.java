/*
 * Holds two SpriteImage references with package access.
 */
package unnamed;

public final class ImagePair
{
    SpriteImage first;

    SpriteImage second;

}
