/*
 * ElevationProfile tagged with the kind and variant bytes of a type-4 RouteData record.
 */
package se.pridatra.nav.route;

import java.io.IOException;

import se.pridatra.request.DataReader;
import se.pridatra.speech.ElevationProfile;

public class TaggedSegment extends ElevationProfile { //float[] points and reader

	public byte kind;
	public byte variant;
	
	public TaggedSegment(float[] points, DataReader reader, byte kind, byte variant) throws IOException {
		// The superclass reads from the same stream, so prepare resumes after whatever it
		// consumed.
		super(points, reader);
		this.kind = kind;
		this.variant = variant;
	}

}
