/*
 * Builds one string by appending values with the separator placed only between non-empty values,
 * so null or empty values are skipped and no separator leads or trails.
 */
package se.pridatra.util;

public class Joiner
{
    private StringBuffer text = new StringBuffer();
    private String separator  = null;

    public Joiner(String separator)
    {
        this.separator = separator;
    }

    public void append(String value)
    {
        if (value == null || value.length() <= 0)
            return;

        if (text.length() > 0)
            text.append(separator);

        text.append(value);
    }

    @Override
    public String toString()
    {
        return text.toString();
    }
}
