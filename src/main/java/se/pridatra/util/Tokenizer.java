package se.pridatra.util;

import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * A simple string tokenizer with a single separator char.
 */
public class Tokenizer
{
    private String text      = null;
    /**
     * A position of -1 means all tokens have been read.
     */
    private int    position  = 0;
    private char   separator = ',';

    /**
     * Default constructor, would need a call to setText anytime following before use.
     */
    public Tokenizer()
    {
    }

    /**
     * Constructor that sets a custom separator char; setText must be called before use.
     */
    public Tokenizer(char separator)
    {
        this.separator = separator;
    }

    /**
     * Constructor, takes a text/line and uses the default separator char.
     */
    public Tokenizer(String text)
    {
        this.setText(text);
    }

    /**
     * Constructor, takes text/line and sets custom-defined separator char
     */
    public Tokenizer(String text, char separator)
    {
        this(separator);
        this.setText(text);
    }

    public void setText(String text)
    {
        this.text     = text;
        this.position = 0;
    }

    /**
     * Throws NoSuchElementException once exhausted. Empty tokens are returned as they are: "a,,b"
     * gives "a", "", "b", and a trailing separator gives a final "".
     */
    public String nextToken()
    {
        String
            value;
        int
            newPos = this.text.indexOf(this.separator, this.position);

        // The text after the last separator is the last token; an empty text yields one empty
        // token.
        if (newPos == -1)
        {
            if (this.position < 0)
                throw new NoSuchElementException();
            value        = this.text.substring(this.position);
            this.position = -1;
        }
        else
        {
            value        = this.text.substring(this.position, newPos);
            this.position = newPos + 1;
        }
        return value;
    }

    public boolean hasMoreTokens()
    {
        return this.position != -1;
    }

    /**
     * Return next token as an integer
     */
    public int nextInt()
    {
        return Integer.parseInt(nextToken());
    }

    /**
     * Return next token as an integer, or a default value
     */
    public int nextIntOrDefault(int value)
    {
        // An empty token gives the default; a non-numeric token throws NumberFormatException.
        String
            text = nextToken();
        if (text.length() > 0)
            return Integer.parseInt(text);
        else
            return value;
    }

    /**
     * Returns the number of tokens stored in parsed text
     */
    public int countTokens()
    {
        int
            c = 0,
            p = this.position;

        this.position = 0;
        while (hasMoreTokens())
        {
            c++;
            nextToken();
        }
        this.position = p;

        return c;
    }


    /**
     * Replaces the first ';'-separated item of the list with the given head.
     * The delimiter argument is not used.
     *
     * @return the merged list, or null if it is empty
     */
    public static String mergeList(String policy, String adrlist, char delimiter)
    {
        adrlist = adrlist != null ? adrlist.trim() : "";

        // skip the first item of the list
        Tokenizer
            st = new Tokenizer(adrlist, ';');
        // Even an empty list yields one token, so this skip never throws.
        st.nextToken();

        StringBuffer
            sb = new StringBuffer();

        if (policy != null)
            sb.append(policy.trim());
        while (st.hasMoreTokens())
        {
            sb.append(";");
            sb.append(st.nextToken());
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * Splits a comma-separated list into a vector.
     *
     * @return the tokens, or null for a null list
     */
    public static Vector split(String tokens)
    {
        Vector
            items = null;

        if (tokens != null)
        {
            items = new Vector();
            Tokenizer
                parser = new Tokenizer(tokens);
            while (parser.hasMoreTokens())
                items.addElement(parser.nextToken());
        }
        return items;
    }

    /**
     * Example: elements a and b give "a,b"; null gives null.
     */
    public static String join(Vector vector)
    {
        if (vector == null)
            return null;
        StringBuffer
            sb = new StringBuffer();
        int
            count = vector.size();
        for (int c = 0; c < count; c++)
        {
            sb.append(vector.elementAt(c));
            sb.append(",");
        }
        String
            s = sb.toString();
        // drop the trailing separator
        return s.length() == 0 ? s : s.substring(0, s.length() - 1);
    }
}
