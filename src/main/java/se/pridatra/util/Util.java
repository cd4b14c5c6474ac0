package se.pridatra.util;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import se.pridatra.core.AppCore;
import se.pridatra.model.Waypoint;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.support.Services;
import se.pridatra.support.Timestamp;

public abstract class Util
{
    /**
     *	Encode a text string
     *	with ASCII characters and
     *	RFC1738 style escaping.
     *	@return An encoded text string.
     */
    public static String encodeUrl(String s)
    {
        return encodeUrlUtf8(s);
    }

    private static String encodeUrlUtf8(String s)
    {
        final StringBuffer buf = new StringBuffer();
        try
        {
            final DataWriter writer = new DataWriter();
            writer.writeUTF(s);
            final DataReader reader = new DataReader(writer.toByteArray(), false);
            reader.read();
            reader.read(); // skip the two length bytes
            for (;;)
            {
                int ch = reader.read();
                if (ch < 0)
                    break;

                if (ch >= 'a' && ch <= 'z')
                    buf.append((char)ch);
                else if (ch >= 'A' && ch <= 'Z')
                    buf.append((char)ch);
                else if (ch >= '0' && ch <= '9')
                    buf.append((char)ch);
                else if (ch == '.' || ch =='-' || ch == '*' || ch == '_')
                    buf.append((char)ch);
                else if (ch == '#')
                    ; // dropped
                else if (ch == ' ')
                    buf.append('+');

                else if (ch < 0x80)
                    appendHexEscape(ch, buf);
                else if (ch < 0xe0)
                {
                    appendHexEscape(ch, buf);
                    appendHexEscape(reader.read(), buf);
                }
                else if (ch < 0xf0)
                {
                    appendHexEscape(ch, buf);
                    appendHexEscape(reader.read(), buf);
                    appendHexEscape(reader.read(), buf);
                }
            }
        }
        catch (IOException ioex)
        {
        }
        return buf.toString();
    }

    private static void appendHexEscape(int b, StringBuffer buf)
    {
        buf.append('%');
        if (b < 16)
            buf.append('0');
        buf.append(Integer.toHexString(b));
    }

    static final float[] COS_TABLE =
        { 1.00000f, 0.99985f, 0.99939f, // 0-2
          0.99863f, 0.99756f, 0.99619f, // 3-5
          0.99452f, 0.99255f, 0.99027f, // 6-8
          0.98769f, 0.98481f, 0.98163f, // 9-11
          0.97815f, 0.97437f, 0.97030f, // 12-14
          0.96593f, 0.96126f, 0.95630f, // 15-17
          0.95106f, 0.94552f, 0.93969f, // 18-20
          0.93358f, 0.92718f, 0.92050f, // 21-23
          0.91355f, 0.90631f, 0.89879f, // 24-26
          0.89101f, 0.88295f, 0.87462f, // 27-29
          0.86603f, 0.85717f, 0.84805f, // 30-32
          0.83867f, 0.82904f, 0.81915f, // 33-35
          0.80902f, 0.79864f, 0.78801f, // 36-38
          0.77715f, 0.76604f, 0.75471f, // 39-41
          0.74314f, 0.73135f, 0.71934f, // 42-44
          0.70711f, 0.69466f, 0.68200f, // 45-47
          0.66913f, 0.65606f, 0.64279f, // 48-50
          0.62932f, 0.61566f, 0.60182f, // 51-53
          0.58779f, 0.57358f, 0.55919f, // 54-56
          0.54464f, 0.52992f, 0.51504f, // 57-59
          0.50000f, 0.48481f, 0.46947f, // 60-62
          0.45399f, 0.43837f, 0.42262f, // 63-65
          0.40674f, 0.39073f, 0.37461f, // 66-68
          0.35837f, 0.34202f, 0.32557f, // 69-71
          0.30902f, 0.29237f, 0.27564f, // 72-74
          0.25882f, 0.24192f, 0.22495f, // 75-77
          0.20791f, 0.19081f, 0.17365f, // 78-80
          0.15643f, 0.13917f, 0.12187f, // 81-83
          0.10453f, 0.08716f, 0.06976f, // 84-86
          0.05234f, 0.03490f, 0.01745f, // 87-89
          0.00000f, -0.01745f, -0.03490f, // 90-92
          -0.05234f, -0.06976f, -0.08716f, // 93-95
          -0.10453f, -0.12187f, -0.13917f, // 96-98
          -0.15643f, -0.17365f, -0.19081f, // 99-101
          -0.20791f, -0.22495f, -0.24192f, // 102-104
          -0.25882f, -0.27564f, -0.29237f, // 105-107
          -0.30902f, -0.32557f, -0.34202f, // 108-110
          -0.35837f, -0.37461f, -0.39073f, // 111-113
          -0.40674f, -0.42262f, -0.43837f, // 114-116
          -0.45399f, -0.46947f, -0.48481f, // 117-119
          -0.50000f, -0.51504f, -0.52992f, // 120-122
          -0.54464f, -0.55919f, -0.57358f, // 123-125
          -0.58779f, -0.60182f, -0.61566f, // 126-128
          -0.62932f, -0.64279f, -0.65606f, // 129-131
          -0.66913f, -0.68200f, -0.69466f, // 132-134
          -0.70711f, -0.71934f, -0.73135f, // 135-137
          -0.74314f, -0.75471f, -0.76604f, // 138-140
          -0.77715f, -0.78801f, -0.79864f, // 141-143
          -0.80902f, -0.81915f, -0.82904f, // 144-146
          -0.83867f, -0.84805f, -0.85717f, // 147-149
          -0.86603f, -0.87462f, -0.88295f, // 150-152
          -0.89101f, -0.89879f, -0.90631f, // 153-155
          -0.91355f, -0.92050f, -0.92718f, // 156-158
          -0.93358f, -0.93969f, -0.94552f, // 159-161
          -0.95106f, -0.95630f, -0.96126f, // 162-164
          -0.96593f, -0.97030f, -0.97437f, // 165-167
          -0.97815f, -0.98163f, -0.98481f, // 168-170
          -0.98769f, -0.99027f, -0.99255f, // 171-173
          -0.99452f, -0.99619f, -0.99756f, // 174-176
          -0.99863f, -0.99939f, -0.99985f, // 177-179
          -1.00000f, -0.99985f, -0.99939f, // 180-182
          -0.99863f, -0.99756f, -0.99619f, // 183-185
          -0.99452f, -0.99255f, -0.99027f, // 186-188
          -0.98769f, -0.98481f, -0.98163f, // 189-191
          -0.97815f, -0.97437f, -0.97030f, // 192-194
          -0.96593f, -0.96126f, -0.95630f, // 195-197
          -0.95106f, -0.94552f, -0.93969f, // 198-200
          -0.93358f, -0.92718f, -0.92050f, // 201-203
          -0.91355f, -0.90631f, -0.89879f, // 204-206
          -0.89101f, -0.88295f, -0.87462f, // 207-209
          -0.86603f, -0.85717f, -0.84805f, // 210-212
          -0.83867f, -0.82904f, -0.81915f, // 213-215
          -0.80902f, -0.79864f, -0.78801f, // 216-218
          -0.77715f, -0.76604f, -0.75471f, // 219-221
          -0.74314f, -0.73135f, -0.71934f, // 222-224
          -0.70711f, -0.69466f, -0.68200f, // 225-227
          -0.66913f, -0.65606f, -0.64279f, // 228-230
          -0.62932f, -0.61566f, -0.60182f, // 231-233
          -0.58779f, -0.57358f, -0.55919f, // 234-236
          -0.54464f, -0.52992f, -0.51504f, // 237-239
          -0.50000f, -0.48481f, -0.46947f, // 240-242
          -0.45399f, -0.43837f, -0.42262f, // 243-245
          -0.40674f, -0.39073f, -0.37461f, // 246-248
          -0.35837f, -0.34202f, -0.32557f, // 249-251
          -0.30902f, -0.29237f, -0.27564f, // 252-254
          -0.25882f, -0.24192f, -0.22495f, // 255-257
          -0.20791f, -0.19081f, -0.17365f, // 258-260
          -0.15643f, -0.13917f, -0.12187f, // 261-263
          -0.10453f, -0.08716f, -0.06976f, // 264-266
          -0.05234f, -0.03490f, -0.01745f, // 267-269
          0.00000f, 0.01745f, 0.03490f, // 270-272
          0.05234f, 0.06976f, 0.08716f, // 273-275
          0.10453f, 0.12187f, 0.13917f, // 276-278
          0.15643f, 0.17365f, 0.19081f, // 279-281
          0.20791f, 0.22495f, 0.24192f, // 282-284
          0.25882f, 0.27564f, 0.29237f, // 285-287
          0.30902f, 0.32557f, 0.34202f, // 288-290
          0.35837f, 0.37461f, 0.39073f, // 291-293
          0.40674f, 0.42262f, 0.43837f, // 294-296
          0.45399f, 0.46947f, 0.48481f, // 297-299
          0.50000f, 0.51504f, 0.52992f, // 300-302
          0.54464f, 0.55919f, 0.57358f, // 303-305
          0.58779f, 0.60182f, 0.61566f, // 306-308
          0.62932f, 0.64279f, 0.65606f, // 309-311
          0.66913f, 0.68200f, 0.69466f, // 312-314
          0.70711f, 0.71934f, 0.73135f, // 315-317
          0.74314f, 0.75471f, 0.76604f, // 318-320
          0.77715f, 0.78801f, 0.79864f, // 321-323
          0.80902f, 0.81915f, 0.82904f, // 324-326
          0.83867f, 0.84805f, 0.85717f, // 327-329
          0.86603f, 0.87462f, 0.88295f, // 330-332
          0.89101f, 0.89879f, 0.90631f, // 333-335
          0.91355f, 0.92050f, 0.92718f, // 336-338
          0.93358f, 0.93969f, 0.94552f, // 339-341
          0.95106f, 0.95630f, 0.96126f, // 342-344
          0.96593f, 0.97030f, 0.97437f, // 345-347
          0.97815f, 0.98163f, 0.98481f, // 348-350
          0.98769f, 0.99027f, 0.99255f, // 351-353
          0.99452f, 0.99619f, 0.99756f, // 354-356
          0.99863f, 0.99939f, 0.99985f, // 357-359
        };

    public static final float cos(float degree)
    {
        while (degree >= 360f)
            degree -= 360f;
        float absDegree = degree;
        if (degree < 0)
            absDegree = 0f - degree;
        float halfRoundUp = absDegree + 0.5f;
        int truncated = (int)halfRoundUp;
        // rounding up near 360 wraps back to 0
        return COS_TABLE[truncated % 360];
    }

    public static final float cosLookup(float degree)
    {
        int odegree = (int)degree;
        if (odegree < 0)
            odegree += 360;
        else if (odegree >= 360)
            odegree -= 360;
        return (COS_TABLE[odegree]);
    }

    public static final float sin(float degree)
    {
        if (degree < 0f)
            return cosLookup(degree + 270f);
        else
            return cosLookup(degree - 90f);
    }

    public static final boolean objectsEqual(Object o1, Object o2)
    {
        if (o1 == null)
            return o2 == null;
        else
            return o1.equals(o2);
    }

    public static String removeSpacesAndDashes(String s)
    {
        int length = s.length();
        StringBuffer res = new StringBuffer(length);
        for (int i = 0; i < length; i++)
        {
            char ch = s.charAt(i);
            if (ch == ' ' || ch == '-' || ch == '\n' || ch == '\u000b' || ch == '\r')
                continue;
            res.append(ch);
        }
        return res.toString();
    }

    /**
     *	Compare two objects taking care to handle null values.
     *	Returns true if both are null, or if both are non-null
     *	and obj1.equals(obj2).
     */
    public static final boolean nullSafeEquals(Object obj1, Object obj2)
    {
        if (obj1 == null)
            return obj2 == null;
        else
            return obj1.equals(obj2);
    }

    /**
     *	Parse data in the form key:value\n,
     *	save in hash table and return.
     */
    public static Hashtable parseKeyValues(DataReader reader) throws IOException
    {
        Hashtable result = new Hashtable();
        StringBuffer buf = new StringBuffer();
        boolean done = false;
        while (!done)
        {
            buf.setLength(0);

            String key = null;
            int ch = -1;
            for (;;)
            {
                ch = reader.read();
                if (ch == -1)
                    break;

                if ((char)ch == ':')
                {
                    key = buf.toString().trim();
                    buf.setLength(0);
                    break;
                }
                else
                    buf.append((char)ch);
            }

            if (ch == -1)
                break;

            for (;;)
            {
                ch = reader.read();
                if (ch == -1 || (char)ch == '\n')
                    break;

                buf.append((char)ch);
            }

            done = (ch == -1);
            result.put(key, buf.toString().trim());
        }

        reader.close();
        return result;
    }

    public static final Timestamp toLocalTime(long remoteTimeSeconds, int offsetSeconds)
    {
        return Services.clock.fromMillis(
                1000 * (remoteTimeSeconds + offsetSeconds - getTimezoneOffsetSeconds()));
    }

    public static final int getTimezoneOffsetSeconds()
    {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();

        int offset = tz.getOffset(GregorianCalendar.AD,
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH),
            cal.get(Calendar.DAY_OF_WEEK),
            ((cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) * 60
                + cal.get(Calendar.SECOND)) * 1000 + cal.get(Calendar.MILLISECOND));

        return offset / 1000;
    }

    public static final String formatDate(Timestamp t, boolean includeWeekday)
    {
        int month = t.getMonth() + 1;
        int date = t.getDayOfMonth();
        String monthStr = (month < 10 ? "0" : "") + month;
        String dateStr = (date < 10 ? "0" : "") + date;

        String str;
        if (AppCore.getInstance().locationSettings.getLanguage().code.equals("fi"))
            str = date + "." + month + "." + t.getYear();
        else
            str = t.getYear() + "-" + monthStr + "-" + dateStr;

        if (includeWeekday)
            str = str + " " + formatTimeOfDay(t);

        return str;
    }

    public static final String formatClock(
    	int seconds,
    	boolean force2pieces,
        int maxPieces)
    {
        int minutes = seconds / 60;
        int hours = minutes / 60;
        seconds -= minutes * 60;
        minutes -= hours * 60;

        StringBuffer buf = new StringBuffer(6);
        if (hours == 0 && maxPieces != 0 && !force2pieces)
        {
        	buf.append(minutes);
        	buf.append(" ");
        	buf.append(Services.stringTable.getString(24));
        }
        else
        {
            buf.append(hours);
            buf.append(minutes < 10 ? ":0" : ":");
            buf.append(minutes);
            if ((minutes == 0 && hours == 0 || maxPieces == 0) && maxPieces != 1)
            {
                buf.append(seconds < 10 ? ":0" : ":");
                buf.append(seconds);
            }
        }
        return buf.toString();
    }

	public static final String formatDuration(int nrSeconds)
	{
        int minutes = nrSeconds / 60;
        int hours = minutes / 60;
        int days = hours / 24;
        minutes -= hours * 60;
        hours -= days * 24;

        StringBuffer buf = new StringBuffer(6);
        if (days == 0)
        {
        	// only print hours and minutes
        	if (hours == 0)
        	{
                buf.append(minutes);
                buf.append(Services.stringTable.getString(24));
            }
            else
            {
                buf.append(hours);
                buf.append(Services.stringTable.getString(23));
                buf.append(" ");
                buf.append(minutes);
                buf.append(Services.stringTable.getString(24));
            }
        }
        else // just days and hours
        {
            buf.append(days);
            buf.append(Services.stringTable.getString(22));
            buf.append(" ");
            buf.append(hours);
            buf.append(Services.stringTable.getString(23));
        }
		return buf.toString();
	}

    public static final String formatTimeOfDay(Timestamp t)
    {
        int minutes = t.getMinute();
        StringBuffer buf = new StringBuffer(8);
        boolean use12 = AppCore.getInstance().locationSettings.isTime12h();
        int hours;
        if (use12)
        {
	        hours = t.getHour12();
	        if (hours == 0 && t.isPm())
	        	hours = 12;
        }
        else
        	hours = t.getHour();

        if (hours < 10)
            buf.append("0");
        buf.append(hours);
        buf.append(minutes < 10 ? ":0" : ":");
        buf.append(minutes);
        if (use12)
            buf.append(t.isPm() ? " pm" : " am");
        return buf.toString();
    }

    public static final String formatDistance(float meters, boolean nautical)
    {
        return formatDistance(meters, nautical, false, true);
    }

    public static final String formatDistance(float meters, boolean nauticalMiles, boolean shortFormat)
    {
    	return formatDistance(meters, nauticalMiles, shortFormat, true);
    }

    public static final String formatDistance(float meters, boolean nauticalMiles, boolean shortFormat, boolean includeUnit)
    {
        final StringBuffer buf = new StringBuffer(20);
        // nautical
        if (nauticalMiles)
        {
            int nm = (int)meters / 185;
            buf.append(nm / 10);
            if (nm < 1000)
            {
                buf.append(".");
                buf.append(nm % 10);
            }
            buf.append(includeUnit ? " nm" : "nm");
        }
        // kilometers etc.
        else if (shortFormat)
        {
        	return formatDistanceShort(meters);
        }
        else
        {
        	int m = (int)meters;
        	// US system
        	if (AppCore.getInstance().locationSettings.isImperialUnits())
        	{
	        	int miles = m / 1609;
	        	if(miles > 10)
	        	{
	        		buf.append(miles);
	        		buf.append(includeUnit ? " " : "");
	        		buf.append(Services.stringTable.getString(141));
	        	}
	        	else if(miles >= 1 )
	        	{
	        		m = m / 161;
	        		miles = m / 10;
	        		buf.append(miles);
	        		buf.append(".");
	        		buf.append(m - miles * 10);
	        		buf.append(includeUnit ? " " : "");
	        		buf.append(Services.stringTable.getString(141));
	        	}
	        	else
	        	{
	        		m = ((m * 1094) / 1000);
	        		buf.append(m);
	        		buf.append(includeUnit ? " " : "");
	        		buf.append(Services.stringTable.getString(142));
	        	}
        	}
        	// metric system
        	else if(m > 10000)
        	{
        		buf.append(m / 1000);
        		buf.append(includeUnit ? " " : "");
        		buf.append(Services.stringTable.getString(139));
        	}
        	else if (m >= 1000 )
        	{
        		int kilometer = m / 1000;
				int hm = (m - kilometer * 1000) / 100;
				buf.append(kilometer);
				buf.append(".");
				buf.append(hm);
        		buf.append(includeUnit ? " " : "");
				buf.append(Services.stringTable.getString(139));
        	}
        	else
        	{
        		buf.append(m);
        		buf.append(includeUnit ? " " : "");
        		buf.append(Services.stringTable.getString(138));
        	}
        }
        return buf.toString();
    }

    public static final String formatDistanceShort(float meters)
    {
    	int m = (int)meters;

    	// US system
    	if (AppCore.getInstance().locationSettings.isImperialUnits())
    	{
            final int miles = m / 1609;
            if(miles > 10)
            {
            	return Integer.toString( miles ) + " " + Services.stringTable.getString(141);
            }
            else if(miles >= 1 )
            {
            	m = m / 161;

                final int integer = m / 10;
            	return Integer.toString( integer ) + "." + (m - integer * 10) + " " + Services.stringTable.getString(141);
            }
            else
            {
            	m = ((m * 1094) / 1000);
                if (m > 400)
                {
                    m += 50;
                    return Integer.toString( m / 100 ) + "00 " + Services.stringTable.getString(142);
                }
                else if (m > 100)
                {
                    m += 25;
                    return Integer.toString( m / 50 * 50 ) + " " + Services.stringTable.getString(142);
                }
                else if (m >= 7)
                {
                    m += 5;
                    return Integer.toString( m / 10 ) + "0 " + Services.stringTable.getString(142);
                }
                else
                    return "0 " + Services.stringTable.getString(142);
            }
    	}
    	// metric system
    	if(m > 10000)
    	{
    		m += 500;
    		return Integer.toString( m / 1000 ) + " " + Services.stringTable.getString(139);
    	}
    	else if (m >= 950 )
    	{
            m += 50;

            final int kilometer = m / 1000;
            final int hm = (m - kilometer * 1000) / 100;
            return Integer.toString( kilometer ) + "." + hm + " " + Services.stringTable.getString(139);
    	}
        else if (m > 400)
        {
            m += 50;
            return Integer.toString( m / 100 ) + "00 " + Services.stringTable.getString(138);
        }
        else if (m > 100)
        {
            m += 25;
            return Integer.toString( m / 50 * 50 ) + " " + Services.stringTable.getString(138);
        }
        else if (m >= 8)
        {
            m += 5;
            return Integer.toString( m / 10 ) + "0 " + Services.stringTable.getString(138);
        }
        else
        	return "0 " + Services.stringTable.getString(138);
    }

	public static String formatSpeed(int kmPerHour, boolean includeUnit)
	{
        boolean useMiles = AppCore.getInstance().locationSettings.isImperialUnits();
		StringBuffer buf = new StringBuffer();
		final int speed = useMiles ? kmPerHour * 62 / 100 : kmPerHour;
		buf.append(Integer.toString(speed));
		if (includeUnit)
		{
            buf.append(" ");
		    buf.append(Services.stringTable.getString(useMiles ? 143 : 144));
		}
		return buf.toString();
	}

    public static String formatSpeedRounded(int kmPerHour, boolean includeUnit)
	{
        boolean useMiles = AppCore.getInstance().locationSettings.isImperialUnits();
		int speed = useMiles ? kmPerHour * 62 / 100 : kmPerHour;
        speed += 2;
        StringBuffer buf = new StringBuffer();
		buf.append(Integer.toString(speed / 5 * 5)); // half round up
        if (includeUnit)
        {
            buf.append(" ");
            buf.append(Services.stringTable.getString(useMiles ? 143 : 144));
        }
        return buf.toString();
	}

    public static final String directionName(int trackDeg)
	{
	    if (trackDeg < 0)
	        trackDeg += 360;
	    int track = trackDeg > 22 && trackDeg < 67  ? 398 : // NE
	    	trackDeg >= 67 && trackDeg <= 112  ? 397 : // E
	    	trackDeg > 112 && trackDeg < 157 ? 399 : // SE
	    	trackDeg >= 157 && trackDeg <= 202 ? 404 : // S
	    	trackDeg > 202 && trackDeg < 247 ? 402 : // SW
	    	trackDeg >= 247 && trackDeg <= 292 ? 400 : // W
	    	trackDeg > 292 && trackDeg < 337 ? 401 : // NW
	    	403; // N
		return Services.stringTable.getString(track);
	}

    public static String formatResource(int resId, String param1)
    {
        String str = Services.stringTable.getString(resId);
        return replaceFirst(str, "%1", param1);
    }

    public static String replaceFirst(String full, String search, String replacement)
    {
        int pos = full.indexOf(search);
        if (pos != -1)
            full = full.substring(0, pos) + replacement + full.substring(pos+search.length());
        return full;
    }

    public static String getString(int key)
    {
        return Services.stringTable.getString(key);
    }

    public static String formatResource(int key, String param1, String param2)
    {
        String str = Services.stringTable.getString(key);
        str = replaceFirst(str, "%1", param1);
        str = replaceFirst(str, "%2", param2);
        return str;
    }

    /**
     *	Replace placeholder '%1' in full with a value.
     */
    public static String fillPlaceholder(String full, String withValue)
    {
        return replaceFirst(full, "%1", withValue);
    }

    /**
     *	Split the full string into one or more parts,
     *	empty parts are dropped.
     *	@param chars A list of chars that should act as
     *  separators, source string will be split anywhere
     *	these appear.
     */
    public static String[] split(String full, String chars)
    {
        StringBuffer buf = new StringBuffer();
        Vector parts = new Vector();

        char[] fullArray = full.toCharArray();
        for (int i = 0; i < fullArray.length; i++)
        {
            if (chars.indexOf(fullArray[i]) != -1 )
            {
                if (buf.length() > 0)
                {
                    parts.addElement(buf.toString());
                    buf.setLength(0);
                }
            }
            else
                buf.append(fullArray[i]);
        }
        if (buf.length() > 0)
            parts.addElement(buf.toString());

        String[] res = new String[parts.size()];
        for (int i = 0; i < res.length; i++)
            res[i] = (String)parts.elementAt(i);
        return res;
    }

    public static void sortInsertion(Evaluator[] items, int nodeId)
    {
        int length = items.length;
        for (int i = 1; i < length; i++)
        {
            Evaluator key = items[i];

            int j = i;
            int u = i - 1;
            while (j != 0 && (key.evaluate(items[u], nodeId) < 0))
            {
                items[j] = items[u];
                j--;
                u--;
            }

            items[j] = key;
        }
    }

    public static void sortVectorInsertion(Vector items, int fromIndex)
    {
        int length = items.size();
        for (int i = 1; i < length; i++)
        {
            Evaluator key = (Evaluator)items.elementAt(i);

            int j = i;
            int u = i - 1;
            while (j != 0 && (key.evaluate(items.elementAt(u), fromIndex) < 0))
            {
                items.setElementAt(items.elementAt(u), j);
                j--;
                u--;
            }

            items.setElementAt(key, j);
        }
    }

	public static String describeCode(byte errCode, Object argument)
	{
		final String descr = Services.stringTable.format(errCode, argument);
		if (descr != null)
			return descr;
		switch(errCode)
		{
			case -94:
				return getFallbackMessage();

			case -20:
				Services.logger.log("Util out of mem: " + Runtime.getRuntime().freeMemory() / 1024);
				return Util.getString(466);

			case 30:
				return Util.getString(447);

			case 40:
				return Util.getString(451);

			case -16:
				return getDefaultMessage();

			case -15:
				return Util.getString(434);

			case -14:
			{
                String descrMsg = Util.getString(428);
                descrMsg += "\n" + Util.getString(541);
				return descrMsg;
			}

			case -12:
				return Util.getString(435);

			case -10:
				return getDefaultMessage();

			case -11:
			{
				String message = Util.getString(584);
				String note = Util.getString(431);
				return (note != null ? message + "\n\n" + note : message) + "\n\n" + Util.getString(432);
			}

			case 11:
				return Util.getString(411);

			case 12:
				return Util.getString(412);

			case 13:
				return Util.getString(413);

			case 14:
				return Util.getString(409);

			case 15:
				return Util.getString(410);

			case 20:
			case 21:
				return Util.getString(414);

			case 22:
				return Util.getString(415);

			case 60:
				return Util.getString(436);

			case 61:
                return Util.getString(437) +
						"\n\n" + Util.formatResource(438, Util.getString(6));

			case 62:
				return Util.getString(443);

			case 63:
				return Util.getString(442);

			case 68:
				return Util.formatResource(441, AppCore.getInstance().settings.getString("configSmsNumber")) +
						"\n\n" + Util.getString(439);

			case 69:
				return Util.getString(444);

			case 70:
				return argument != null ? argument.toString() : Util.getString(427);

			case 71:
				return Util.getString(445);

			case 72:
				return Util.getString(446);

			case 73:
				return Util.getString(1062) +
						"\n\n" + Util.formatResource(438, Util.getString(6));

			default:
				return Util.getDefaultMessage();
		}
	}

	public static String getDefaultMessage()
	{
		return Util.getString(427);
	}

	public static String getFallbackMessage()
	{
		return Util.getString(1056);
	}

    public static boolean canLocate()
    {
        Waypoint currentPos = AppCore.getInstance().mapController.getLastPosition();
        return Services.routeFinder.isAvailable() && Services.routeFinder.canRoute(currentPos);
    }

    public static String formatDayMonth( Timestamp t )
    {
        int month = t.getMonth();
        int day = t.getWeekday();
        int date = t.getDayOfMonth();

        String monthStr = "";
        String dayStr = "";
        switch( month )
        {
            case 0: monthStr = Services.stringTable.getString(103); break;
            case 1: monthStr = Services.stringTable.getString(104); break;
            case 2: monthStr = Services.stringTable.getString(105); break;
            case 3: monthStr = Services.stringTable.getString(106); break;
            case 4: monthStr = Services.stringTable.getString(107); break;
            case 5: monthStr = Services.stringTable.getString(108); break;
            case 6: monthStr = Services.stringTable.getString(109); break;
            case 7: monthStr = Services.stringTable.getString(110); break;
            case 8: monthStr = Services.stringTable.getString(111); break;
            case 9: monthStr = Services.stringTable.getString(112); break;
            case 10: monthStr = Services.stringTable.getString(113); break;
            case 11: monthStr = Services.stringTable.getString(114); break;
        }

        switch( day )
        {
            case 1: dayStr = Services.stringTable.getString(93); break;
            case 2: dayStr = Services.stringTable.getString(87); break;
            case 3: dayStr = Services.stringTable.getString(88); break;
            case 4: dayStr = Services.stringTable.getString(89); break;
            case 5: dayStr = Services.stringTable.getString(90); break;
            case 6: dayStr = Services.stringTable.getString(91); break;
            case 7: dayStr = Services.stringTable.getString(92); break;
        }

        StringBuffer buf = new StringBuffer();
        buf.append(dayStr);
        buf.append(" ");
        buf.append(date);
        buf.append(" ");
        buf.append(monthStr);
        return buf.toString();
    }

	public static final String formatTimeAfter(int timeDiffSeconds)
	{
		long now = Services.clock.now().getMillis();
		long offset = Services.clock.size();
		Timestamp t = Services.clock.fromMillis(now + offset + 1000L * timeDiffSeconds);
		return formatTimeOfDay(t);
	}

    /**
     *	Check that a string is an
     *	email address, only very
     *	simple verification done.
     */
    public static boolean isEmail(String s)
    {
        if (s.length() < 6)
            return false;

        return (s.indexOf('@') >= 1);
    }
}
