package unnamed;

import java.util.Vector;

public final class CommandQueue
        implements CommandSink
{
    private Vector queue = new Vector();

    public final void drawText(int x, int y, String text) {
        enqueue(new Object[] { new Integer(0), new Integer(x), new Integer(y), text });
    }

    public final void drawTextAt(int x, int y, String text) {
        enqueue(new Object[] { new Integer(1), new Integer(x), new Integer(y), text });
    }

    public final void flush(int categoryId) {
        enqueue(new Object[] { new Integer(2), new Integer(categoryId) });
    }

    public final void spawn(int parentId, TableReader table, String name, int row) {
        enqueue(new Object[] { new Integer(3), new Integer(parentId), table, name, new Integer(row) });
    }

    public final void remove(int id) {
        enqueue(new Object[] { new Integer(4), new Integer(id) });
    }

    public final void setName(int id, String name) {
        enqueue(new Object[] { new Integer(5), new Integer(id), name });
    }

    public final void setValue(int id, int value) {
        enqueue(new Object[] { new Integer(6), new Integer(id), new Integer(value) });
    }

    public final void addValue(int id, int delta) {
        enqueue(new Object[] { new Integer(7), new Integer(id), new Integer(delta) });
    }

    public final void setFlag(int id) {
        enqueue(new Object[] { new Integer(8), new Integer(id) });
    }

    public final void setOptions(int id, String[] choices) {
        enqueue(new Object[] { new Integer(9), new Integer(id), choices });
    }

    public final void toggle(int id) {
        enqueue(new Object[] { new Integer(10), new Integer(id) });
    }

    public final void setPair(int id, String label, String description) {
        enqueue(new Object[] { new Integer(11), new Integer(id), label, description });
    }

    public final void setNamedValue(int id, String name, int value) {
        enqueue(new Object[] { new Integer(12), new Integer(id), name, new Integer(value) });
    }

    public final void log(String message) {
        enqueue(new Object[] { new Integer(13), message });
    }

    private void enqueue(Object command) {
        synchronized (this.queue) {
            this.queue.addElement(command);
        }
    }

    public final void dispatchTo(CommandSink sink)
    {
        int op = -1;
        Object[] args = null;
        do {
            Object[] command = args; switch (op) {
                case 0:
                    sink.drawText(((Integer)command[1]).intValue(), ((Integer)command[2]).intValue(), (String)args[3]);

                    break;
                case 1:
                    sink.drawTextAt(((Integer)command[1]).intValue(), ((Integer)command[2]).intValue(), (String)args[3]);

                    break;
                case 2:
                    sink.flush(((Integer)command[1]).intValue());

                    break;
                case 3:
                    sink.spawn(((Integer)command[1]).intValue(), (TableReader)command[2], (String)command[3], ((Integer)command[4]).intValue());

                    break;
                case 4:
                    sink.remove(((Integer)command[1]).intValue());

                    break;
                case 5:
                    sink.setName(((Integer)command[1]).intValue(), (String)command[2]);

                    break;
                case 6:
                    sink.setValue(((Integer)command[1]).intValue(), ((Integer)command[2]).intValue());

                    break;
                case 7:
                    sink.addValue(((Integer)command[1]).intValue(), ((Integer)command[2]).intValue());

                    break;
                case 8:
                    sink.setFlag(((Integer)command[1]).intValue());

                    break;
                case 9:
                    sink.setOptions(((Integer)command[1]).intValue(), (String[])(String[])command[2]);

                    break;
                case 10:
                    sink.toggle(((Integer)command[1]).intValue());

                    break;
                case 11:
                    sink.setPair(((Integer)command[1]).intValue(), (String)command[2], (String)command[3]);

                    break;
                case 12:
                    sink.setNamedValue(((Integer)command[1]).intValue(), (String)command[2], ((Integer)command[3]).intValue());

                    break;
                case 13:
                    sink.log((String)command[1]);

                    break;
            }

            synchronized (this.queue) {
                if (this.queue.size() > 0) {
                    args = (Object[])(Object[])this.queue.elementAt(0);
                    this.queue.removeElementAt(0);
                    op = ((Integer)args[0]).intValue();
                }
                else {
                    op = -1;
                }
            }
        }
        while (op != -1);
    }
}
