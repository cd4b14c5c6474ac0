/*
 * Holds a typed message with a title, text and optional extra strings, filled either from a stream
 * or by one of three constructors.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.request.DataReader;

public class Notice 
{
	public short type = 0;
	public boolean urgent = false;
	public String title = null;
	public String text = null;
	public String extra = null;
	public String detail = null;
	public String subtitle = null;
	public String code = null;
		
	/**
	 * Reads the fields in a fixed order: the type short, the urgent flag, then six strings in the
	 * order below.
	 */
	public Notice(DataReader dr) throws IOException
	{
		type = dr.readShort();
		urgent = dr.readBoolean();
		title = dr.readTinyString();
		text = dr.readTinyString();
		extra = dr.readString();
		detail = dr.readTinyString();
		subtitle = dr.readTinyString();
		code = dr.readString();
	}
	
	public Notice(short type, String msg)
	{
		this.type = type;
		this.text = msg;
	}
	
	public Notice(short type, String title, String msg, String extra)
	{
		this.type = type;
		this.title = title;
		this.text = msg;
		this.code = extra;
	}
	
	public Notice( short type, String title, String message, String code, String extra, String subtitle )
	{
		this.title = title;
		this.type = type;
		this.text = message;
		this.extra = code;
		this.detail = extra;
		this.subtitle = subtitle;
	}
	
	/**
	 * True for types 1 to 15 except 7, 8, 12 and 14; for example 9 is supported, while 0, 14 and
	 * 16 are not.
	 */
	public boolean isSupportedType()
	{
		if( type == 8 ) return false;
		if( type == 7 ) return false;
		if( type == 12 ) return false;
		if( type == 14 ) return false;
		return type > 0 && type <= 15;
	}
}
