package unnamed;

public abstract interface CommandSink
{
    public abstract void drawText(int x, int y, String text);

    public abstract void drawTextAt(int x, int y, String text);

    public abstract void flush(int params);

    public abstract void spawn(int id, TableReader reader, String text, int params);

    public abstract void remove(int id);

    public abstract void setName(int id, String text);

    public abstract void setValue(int id, int params);

    public abstract void addValue(int id, int params);

    public abstract void setFlag(int id);

    public abstract void setOptions(int id, String[] options);

    public abstract void toggle(int id);

    public abstract void setPair(int id, String left, String right);

    public abstract void setNamedValue(int id, String text, int value);

    public abstract void log(String text);
}
