/*
 * Loads tables of strings from resource files into static char arrays and looks strings up by a
 * packed id, choosing the file by the current language. loadLanguages reads the language list;
 * load then inserts the chosen code into the file name, and readStrings parses the file's header
 * into offsets and keeps only the requested table. getString uses those offsets to turn a global
 * string index into a position within a loaded table. formatArgs substitutes numbered arguments,
 * and wrapText breaks text into lines that fit a pixel width measured with a BitmapFont.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class TextResources
{
    /**
     * Indexed by table, then by position in the table; a null entry means the table is not loaded.
     */
    private static char[][][] texts;

    
    /**
     * Two chars per language, language i at 2i and 2i+1; null until loadLanguages succeeds, and
     * load leaves file names unchanged while it is null.
     */
    private static char[] languageCodes;
    private static char[][] languageNames;

    
    /**
     * -1 means no choice yet; load then uses language 0.
     */
    private static int currentLanguage = -1;

    
    /**
     * Cumulative table starts from the header of the most recently read file, plus one end entry;
     * shared by all tables.
     */
    private static int[] offsets;

    
    private TextResources()
    {
    }

    
    public static void load(int tableIndex, String file)
    {
        if (languageCodes != null)
        {
            // The two-letter language code goes right before the file extension
            int lang = (currentLanguage == -1) ? 0 : currentLanguage;
            StringBuffer sb = new StringBuffer(file);
            // With code fr and file /s.dat, '.' is at index 2 and the name becomes /sfr.dat. A
            // name with no '.' makes the insert throw, and nothing here catches it.
            sb.insert(file.lastIndexOf('.'), getLanguageCode(lang));
            file = sb.toString();
        }

        char[][] tbl = readStrings(file, tableIndex);

        // Sized once, from the header of the first file loaded; later loads must not use a table
        // index beyond that count.
        if (texts == null)
        {
            texts = new char[getTableCount()][][];
        }

        // tbl is null if the file could not be opened, which leaves the table unloaded.
        texts[tableIndex] = tbl;
    }

    private static boolean isLoaded(int tableIndex)
    {
        return (texts != null) && (texts[tableIndex] != null);
    }

    private static char[][] readStrings(String file, int tableIndex)
    {
        char[][] strings = null;
        try
        {
            DataInputStream in = ResourceFallback.openStream(file);

            try
            {
                // Header: one unsigned byte giving the table count, then one short per table
                // giving its string count.
                int tableCount = in.readUnsignedByte();
                offsets = new int[tableCount + 1];

                int offset = 0;
                for (int i = 0; i < tableCount; i++)
                {
                    int size = in.readShort();
                    offset += size;
                    // Sizes 3 and 5 give offsets 0, 3, 8.
                    offsets[i + 1] = offset;
                }

                int start = offsets[tableIndex];
                int end = offsets[tableIndex + 1];
                strings = new char[end - start][];

                // Earlier tables' strings must still be read to reach the wanted ones; with
                // offsets 0, 3, 8 and table 1, eight strings are read and the last five kept.
                for (int i = 0, j = 0; i < end; i++)
                {
                    String s = in.readUTF();
                    if (s != null)
                    {
                        if (i >= start)
                        {
                            strings[j++] = s.toCharArray();
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
        }
        // If reading fails after strings is allocated, a partly filled array with null entries is
        // returned rather than null.
        return strings;
    }

    public static void unload(int tableIndex)
    {
        if (isLoaded(tableIndex))
        {
            texts[tableIndex] = null;
        }
    }

    private static int getTableCount()
    {
        if (offsets == null)
        {
            return 0;
        }
        else
        {
            // The final offset only marks the end, so it is not counted as a table.
            return offsets.length - 1;
        }
    }

    // The high 16 bits of the id select the table, the low 16 bits hold the global string index
    public static char[] getString(int id)
    {
        char[] s = null;
        if (id >= 0)
        {
            // With offsets 0, 3, 8, id 65540 (table 1, index 4) gives position 4 - 3 = 1 in table
            // 1.
            int stringIndex = id & 0xFFFF;
            int table = id >>> 16;
            // offsets comes from the last file read, so this is right only when every loaded file
            // has the same table sizes; the table must be loaded.
            int i = stringIndex - offsets[table];

            char[][] strings = texts[table];
            if (i >= 0 && i < strings.length)
            {
                s = strings[i];
            }
        }
        return s;
    }

    
    public static int getLanguage()
    {
        return currentLanguage;
    }

    public static void setLanguage(int language)
    {
        TextResources.currentLanguage = language;
    }

    
    public static void loadLanguages()
    {
        try
        {
            DataInputStream in = ResourceFallback.openStream("/langs.utf8");

            try
            {
                // The short counts code characters, two per language, so 6 means three languages.
                int size = in.readShort();
                languageNames = new char[size / 2][];
                languageCodes = new char[size];

                for (int i = 0; i < languageNames.length; i++)
                {
                    languageNames[i] = in.readUTF().toCharArray();

                    char[] code = in.readUTF().toCharArray();
                    // Only the first two characters of each code are kept; a shorter code throws
                    // and stops reading, leaving later names null.
                    System.arraycopy(code, 0, languageCodes, i * 2, 2);
                }
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
        }
    }

    public static char[] getLanguageName(int i)
    {
        return languageNames[i];
    }

    public static char[] getLanguageCode(int i)
    {
        char[] code = null;
        if (languageCodes != null)
        {
            // i must be below getLanguageCount.
            code = new char[]{languageCodes[i * 2], languageCodes[i * 2 + 1]};
        }
        return code;
    }

    public static int getLanguageCount()
    {
        // Without a list, one language is still reported.
        return (languageNames == null) ? 1 : languageNames.length;
    }

    // Replaces "$n" with args[n]; "$$" becomes a single '$'
    public static char[] formatArgs(char[] text, char[][] args)
    {
        // With no args the text is returned as given.
        if (args != null && args.length > 0)
        {
            int len = text.length;
            boolean afterDollar = false;
            StringBuffer sb = new StringBuffer();
            char c;
            int start = 0;

            for (int i = 0; i < len; i++)
            {
                c = text[i];
                if (c == '$')
                {
                    if (afterDollar)
                    {
                        // The pending run still ends with the first '$', so appending up to i
                        // keeps one '$' and skipping past i drops the second: a$$b becomes a$b.
                        int runLength = i - start;
                        if (runLength != 0)
                        {
                            sb.append(text, start, runLength);
                        }
                        start = i + 1;
                    }
                    afterDollar = !afterDollar;
                }
                else
                {
                    // A '$' not followed by a digit stays as text, and a digit with no '$' before
                    // it is ordinary text.
                    if (!afterDollar || c < '0' || c > '9')
                    {
                        afterDollar = false;
                        continue;
                    }

                    // The run stops before the '$'. For Hi $0! with args {Bob}, i is 4, so the 3
                    // characters before the '$' are appended, then Bob, and start moves to 5.
                    int runLength = (i - 1) - start;
                    if (runLength != 0)
                    {
                        sb.append(text, start, runLength);
                    }
                    // Only one digit is read, so $12 gives args[1] followed by 2; the digit must
                    // index an existing arg.
                    sb.append(args[c - '0']);
                    start = i + 1;
                    afterDollar = false;
                }
            }

            // If nothing was replaced, start is still 0 and the original array is returned
            // unchanged.
            if (start != 0)
            {
                int runLength = len - start;
                if (runLength != 0)
                {
                    sb.append(text, start, runLength);
                }
                text = new char[sb.length()];
                sb.getChars(0, sb.length(), text, 0);
            }
        }

        return text;
    }

    // '\u0082' and '\u200b' mark break opportunities, '\u00ad' is a soft hyphen
    public static char[][] wrapText(BitmapFont f, char[] text, int w)
    {
        int len = text.length;
        Vector v = new Vector();
        
        // Empty text still gives one empty line.
        if (len == 0)
        {
            v.addElement(text);
        }
        else
        {
            char c;
            StringBuffer buf = new StringBuffer();
            int lastStart = 0;
            int softSplit = 0;
            int softSplitCol = 0;

            // With w wide enough for 10 characters, aaaa bbbb cccc records spaces at 4 and 9,
            // overflows at the last c, falls back to the space at 9 and yields lines aaaa bbbb and
            // cccc.
            for (int i = 0; i < len; i++)
            {
                c = text[i];
                boolean split = false;

                // Newlines and the three markers are kept out of the buffer, so they never reach
                // the output.
                if ((c != '\n') && (c != '\u0082') && (c != '\u200b') && (c != '\u00ad'))
                {
                    buf.append(c);
                }

                // Width is checked only at a space, a newline or the last character, so a line is
                // judged a word at a time.
                if ((c == ' ') || (i == len - 1) || (c == '\n'))
                {
                    int col = buf.length();
                    if (c == ' ')
                    {
                        // A trailing space is left out of the width check.
                        col--;
                    }

                    char[] s = new char[col];
                    if (col != 0)
                    {                    
                        buf.getChars(0, col, s, 0);
                    }

                    if (f.measureWidth(s, 0, col) > w)
                    {
                        // softSplit 0 means no space on this line has yet fitted, so the break
                        // must come from a marker or a cut inside the word.
                        if (softSplit == 0)
                        {
                            boolean found = false;
                            col = 0;
                            // Scans back from i, counting characters after each marker; the first
                            // marker whose text before it fits is used, and a soft hyphen must
                            // leave room for the added '-'.
                            for (int t = i; t >= lastStart; t--)
                            {
                                if ((text[t] != '\u0082') && (text[t] != '\u200b') && (text[t] != '\u00ad'))
                                {
                                    col++;
                                    continue;
                                }

                                boolean isSoft = text[t] == '\u00ad';
                                int bw = w;

                                if (isSoft)
                                {
                                    char[] hyphen = new char[]{'-'};
                                    bw -= f.measureWidth(hyphen, 0, hyphen.length);
                                }

                                if (f.measureWidth(s, 0, buf.length() - col) > bw)
                                {
                                    continue;
                                }
                                buf.setLength(buf.length() - col);

                                if (isSoft)
                                {
                                    buf.append('-');
                                }

                                // Setting i to the marker makes the next iteration continue just
                                // after it.
                                i = t;
                                found = true;
                                break;
                            }

                            if (!found)
                            {
                                // No marker fits: the line is cut before the first prefix wider
                                // than w, and shortening buf also ends this loop.
                                for (int t = 2; t <= buf.length(); t++)
                                {
                                    int cw = f.measureWidth(s, 0, t);
                                    if (cw > w)
                                    {
                                        buf.setLength(t - 1);
                                        i = lastStart + (t - 1) - 1;
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Returns to the last space that fitted; the overflowing word is read
                            // again and starts the next line.
                            buf.setLength(softSplitCol);
                            i = softSplit;
                        }

                        split = true;
                    }
                    else if ((i == len - 1) || (c == '\n'))
                    {
                        split = true;
                    }
                    else
                    {
                        softSplit = i;
                        // The length excludes the space just appended.
                        softSplitCol = buf.length() - 1;
                    }
                }

                if (split)
                {
                    char[] line = new char[buf.length()];
                    if (line.length != 0)
                    {
                        buf.getChars(0, line.length, line, 0);
                    }

                    buf = new StringBuffer();

                    v.addElement(line);
                    softSplit = softSplitCol = 0;
                    // The next line starts after i, whose character this split consumed.
                    lastStart = i + 1;
                }
            }
        }

        char[][] lines = new char[v.size()][];
        for (int i = 0; i < lines.length; i++)
        {
            lines[i] = (char[]) v.elementAt(i);
        }

        return lines;
    }
}
