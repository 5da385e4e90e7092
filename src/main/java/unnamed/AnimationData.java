package unnamed;

/**
 * What a cut file describes for one sheet image: its parts with their delays or captions, and the
 * named animations made of those parts.
 */
final class AnimationData
{
    SpriteImage image;
    int frameCount;
    ScrollPanel[] parts;
    LazyString[] captions;
    int[] delays;
    int size;
    FrameSequence[] anims;
    LazyString[] names;
    int[] selections;
}
