/*
 * Round-trips an Itinerary through visit and read and checks that attachments, extra text, sort
 * order and name2 survive. A field written and read in different orders would shift every value
 * after it.
 */
package se.pridatra.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;

/** A saved yellow-pages result read back field for field. */
public class ItineraryTest {

    @Test
    public void savedResultWithAttachmentsReadsBackInStep() throws Exception {
        // The constructor's first argument is what comes back as name2 after the read.
        Itinerary saved = new Itinerary("swe", "Pizza", "Uppsala", 4, 2);
        Attachment attachment = new Attachment();
        attachment.title = "Menu";
        attachment.caption = "Open 11-22";
        saved.attachments = new Attachment[] {attachment};
        saved.extra = "more";
        saved.sortOrder = 5;
        DataWriter out = new DataWriter();
        saved.visit(out);

        Itinerary back = new Itinerary();
        back.read(new DataReader(out.toByteArray(), false));
        assertEquals("Menu", back.attachments[0].title);
        assertEquals("Open 11-22", back.attachments[0].caption);
        assertEquals("more", back.extra);
        assertEquals(5, back.sortOrder);
        assertEquals("swe", back.name2);
    }
}
