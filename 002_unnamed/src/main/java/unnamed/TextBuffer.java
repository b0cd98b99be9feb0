package unnamed;

public abstract class TextBuffer extends FlagSet
{
    public char[] source;
    public char[] wrapped;
}
