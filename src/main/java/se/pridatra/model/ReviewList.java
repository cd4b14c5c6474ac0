/*
 * Holds a review total, up to three images and the reviews of a place, and builds itself from two
 * layouts. The constructor parses the compact form: total, then small, medium and large images as
 * length-prefixed bytes, then a review count and reviews in Review's compact form. read and visit
 * use a layout that starts with a version byte and places the images as small, large, medium, then
 * reviews in Review's read/visit form, then the total. Every review gets this list as its parent.
 */
package se.pridatra.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.nav.loader.RouteProvider;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.support.Services;
import se.pridatra.util.SampleNode;

/**
 * This represents a list of reviews with a total and images
 */
public class ReviewList implements RouteProvider {
	private int total = -1;

	private Review reviews[] = null;

	/** reference to the small icon  */
	private SampleNode smallImage;

	/** reference to the medium icon   */
	private SampleNode mediumImage;

	/** reference to the large icon   */
	private SampleNode largeImage;

	/** Constructor used to load data */
	public ReviewList(DataReader input) throws IOException {
		total = input.readInt();

		// A length of 0 or less means no image; a decoded image is wrapped in a SampleNode.
		int imageLenght = input.readInt();
		Services.logger.log("[ReviewList. ReviewList()] imageLenght " + imageLenght);
		if (imageLenght > 0) {
			byte[] imageData = readBytes(input, imageLenght);

			smallImage  = new SampleNode(Services.imageFactory.decode(imageData));
		}

		imageLenght = input.readInt();
		Services.logger.log("[ReviewList. ReviewList()] imageLenght " + imageLenght);
		if (imageLenght > 0) {
			byte[] imageData = readBytes(input, imageLenght);

			mediumImage = new SampleNode(Services.imageFactory.decode(imageData));
		}

		imageLenght = input.readInt();
		Services.logger.log("[ReviewList. ReviewList()] imageLenght " + imageLenght);
		if (imageLenght > 0) {
			byte[] imageData = readBytes(input, imageLenght);

			largeImage = new SampleNode(Services.imageFactory.decode(imageData));
		}

		final int count = input.readInt();
		// A negative count would leave the loop unrun and yield an empty list, so it is rejected
		// as malformed input instead.
		if (count < 0) {
			throw new IOException("Invalid review count " + count);
		}
		Vector list = new Vector();
		for (int i = 0; i < count; ++i) {
			// Each Review keeps a reference back to this list.
			list.addElement(new Review(input,this));

		}
		reviews = new Review[list.size()];
		list.copyInto(reviews);
	}

	/** Reads the given number of bytes, growing the buffer as data arrives. */
	private static byte[] readBytes(final DataReader input, final int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid length " + length);
		}
		// Chunks of at most 8192 bytes keep allocation tied to data actually received; 10000 bytes
		// come as 8192 then 1808.
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			if (remaining < chunk.length) {
				chunk = new byte[remaining];
			}
			input.readFullyInto(chunk);
			buffer.write(chunk, 0, chunk.length);
			remaining -= chunk.length;
		}
		return buffer.toByteArray();
	}

	/** no argument constructor */
	public ReviewList() {
		
	}

	@Override
	public RouteProvider read(DataReader input) throws IOException {
		/* Version number */
		input.readByte();

		int imageLenght = input.readInt();
		if (imageLenght > 0) {
			byte[] imageData = readBytes(input, imageLenght);

			smallImage  = new SampleNode(Services.imageFactory.decode(imageData));
		}

		// This layout stores the large image before the medium one, unlike the constructor's
		// layout; visit writes them in this same order.
		imageLenght = input.readInt();
		if (imageLenght > 0) {
			byte[] imageData = readBytes(input, imageLenght);

			largeImage = new SampleNode(Services.imageFactory.decode(imageData));
		}
		imageLenght = input.readInt();
		if (imageLenght > 0) {
			byte[] imageData = readBytes(input, imageLenght);

			mediumImage = new SampleNode(Services.imageFactory.decode(imageData));
		}
		int count = input.readInt();
		// With a count of zero or less, reviews stays null, so getReviews can return null.
		if (count > 0) {
			Vector list = new Vector();
			for (int i = 0; i < count; ++i) {
				Review review = (Review) new Review().read(input);
				review.setReviewList(this);
				list.addElement(review);
			}
			reviews =  new Review[list.size()];
			list.copyInto(reviews);
		}
		
		// total comes last in this layout but first in the constructor's.
		total = input.readInt();
		
		return this;
	}

	@Override
	public void visit(DataWriter out) throws IOException {
		/* Version number */
		out.writeByte(0);
		
		if (smallImage != null) {
			// Only each SampleNode's sample is stored; whatever else the SampleNode holds is rebuilt
			// on read.
			byte[] b = Services.imageFactory.encode(smallImage.sample);
			out.writeInt(b.length);
			out.write(b, 0, b.length);
		} else {
			out.writeInt(0); // marker for no image
		}
		if (largeImage != null) {
			byte[] b = Services.imageFactory.encode(largeImage.sample);
			out.writeInt(b.length);
			out.write(b, 0, b.length);
		} else {
			out.writeInt(0); // marker for no image
		}

		if (mediumImage != null) {
			byte[] b = Services.imageFactory.encode(mediumImage.sample);
			out.writeInt(b.length);
			out.write(b, 0, b.length);
		} else {
			out.writeInt(0); // marker for no image
		}

		// A null array is written as count 0, which read turns back into null.
		int count = reviews == null? 0 : reviews.length;
		out.writeInt(count);
		for (int i = 0; i < count; i++) {
			reviews[i].visit(out);
		}
		out.writeInt(total);
	}


	public Review[] getReviews() {
		return reviews;
	}

	public SampleNode getLargeImage() {
		return largeImage;
	}
	
	public SampleNode getMediumImage() {
		return mediumImage;
	}
	
	public SampleNode getSmallImage() {
		return smallImage;
	}
	
}
