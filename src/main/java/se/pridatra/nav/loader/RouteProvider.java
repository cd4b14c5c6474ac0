/*
 * Contract for route data that rebuilds itself from a DataReader and writes itself to a
 * DataWriter.
 */
package se.pridatra.nav.loader;

import java.io.IOException;

import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;

public interface RouteProvider {

	public RouteProvider read (DataReader stream) throws IOException;
	public void visit (DataWriter stream) throws IOException;
	
}
