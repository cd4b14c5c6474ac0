/*
 * Reads a listing's kind byte, label, note and short count from a DataReader, in that fixed order.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.request.DataReader;

public class ListingInfo 
{	
	private int kind;
	private String label;
	private String note;
	private int count;

	public ListingInfo(DataReader dr) throws IOException 
	{
		kind = dr.readByte();
		label = dr.readString();
		note = dr.readString();
		count = dr.readShort();
	}
}
