package se.pridatra.model;

import java.io.IOException;

import se.pridatra.nav.loader.RouteProvider;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.support.Services;

/**
 * This represents a rating for a particular quality of a place
 */
public class Rating implements RouteProvider{
	private String label;
	/** rating value */
	public byte ratingValue;
	/** rating scale; divided by 10 it gives the number of stars */
	public byte ratingScale;
	/** number of votes, -1 means not available */
	public short votes;
	/** Constructor used to load data */
	public Rating(DataReader in) throws IOException {
		// This form has no version byte, unlike read.
		ratingValue = in.readByte();
		ratingScale = in.readByte();
		votes = in.readShort();
	}

	public Rating() { }
	public Rating(byte rating, byte maxRating, short votes) {
		this.ratingValue = rating;
		this.ratingScale = maxRating;
		this.votes = votes;
	}

	/* Reader */
	@Override
	public RouteProvider read(DataReader input) throws IOException {
		/* Version header */
		input.readByte();
		ratingValue = input.readByte();
		ratingScale = input.readByte();
		votes = input.readShort();
		return this;
	}

	/* Writer */
	@Override
	public void visit(DataWriter out) throws IOException {
		/* Version header */
		out.writeByte(0);
		out.writeByte(ratingValue);
		out.writeByte(ratingScale);
		out.writeShort(votes);
	}

	public String getLabel() {
		if (label==null)
		 label = votes> -1 ? votes + " " + Services.stringTable.getString(78) :"";
		return label;
	}

	@Override
	public String toString() {
		return "review " + ratingValue + " maxeview " + ratingScale;
	}


	public int getStars() {
		// Example: a ratingScale of 50 gives 5 stars.
		return ratingScale / 10;
	}

	/** Rating scaled to the number of stars. */
	public float getScore() {
		// Example: a value of 30 on a scale of 50 gives 5 * 0.6 = 3.0. A scale of zero gives NaN
		// rather than an exception.
		return getStars() * ((float) ratingValue / ratingScale);
	}

}
