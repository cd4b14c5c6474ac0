/*
 * Holds one review and reads it from two layouts: the constructor takes the compact form with
 * one-byte ratings, while read and visit use int ratings and a presence flag before each string.
 * The owning ReviewList is not serialized; ReviewList sets it after reading each review.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.nav.loader.RouteProvider;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;

/**
 * This represents a place review
 */
public class Review implements RouteProvider {
	/** rating of review */
	private int rating;

	/** max rating; divided by 10 it gives the number of stars */
	private int maxReview;

	/** name of the author */
	private String author;

	/** review text */
	private String text;

	/** review title text */
	private String title;

	/** a reviewList parent */
	private ReviewList reviewList;

	/** Constructor used to load data */
	public Review(DataReader in, ReviewList list) throws IOException {
		// One byte each, so ratings read here stay within -128 to 127.
		rating = in.readByte();
		maxReview = in.readByte();
		author = in.readTinyString();
		text = in.readString();
		title = in.readTinyString();
		reviewList = list;
	}

	public Review() {

	}

	@Override
	public RouteProvider read(DataReader input) throws IOException {
		// The field order title, maxReview, author, rating, text must match visit exactly.
		if (input.readBoolean()) {
			title = input.readTinyString();
		}
		maxReview = input.readInt();
		if (input.readBoolean()) {
			author = input.readTinyString();
		}
		rating = input.readInt();
		if (input.readBoolean()) {
			text = input.readString();
		}
		return this;
	}

	@Override
	public void visit(DataWriter out) throws IOException {
		// Empty strings are written as absent and so read back as null.
		if (title != null && title.length() > 0) {
			out.writeBoolean(true);
			out.writeByteString(title);
		} else {
			out.writeBoolean(false);
		}
		out.writeInt(maxReview);
		if (author != null && author.length() > 0) {
			out.writeBoolean(true);
			out.writeByteString(author);
		} else {
			out.writeBoolean(false);
		}
		out.writeInt(rating);
		if (text != null && text.length() > 0) {
			out.writeBoolean(true);
			// text pairs writeShortString with readString, unlike the byte strings used for title
			// and author.
			out.writeShortString(text);
		} else {
			out.writeBoolean(false);
		}

	}

	public int getStars() {
		// Integer division: 50 gives 5 stars and 45 gives 4.
		return maxReview / 10;
	}

	public int getRating() {
		return rating;
	}

	public String getAuthor() {
		return author;
	}

	public String getText() {
		return text;
	}

	public String getTitle() {
		return title;
	}
	
	public ReviewList getReviewList() {
		return reviewList;
	}
	
	public void setReviewList(ReviewList reviewList) {
		this.reviewList = reviewList;
	}

	@Override
	public String toString() {
		return "rating " + rating + " maxreview " + maxReview;
	}

}
