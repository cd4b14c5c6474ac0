/*
 * Models an advertisement page and moves it through three formats. The wire constructor parses a
 * server reply, optionally with one image. writeHeader saves the compact list form that
 * AdvertisementList reads back through that same constructor. read and visit store a fuller copy
 * with up to four images. Each ad carries a nested Advertisement holding a second label and tag
 * list, which both save paths write out. Whether the ad is live depends on expiry, and that choice
 * drives getDefaultSections, while hasValidVersion gates getDistanceText.
 */
package se.pridatra.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.nav.loader.RouteProvider;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.support.Services;
import se.pridatra.support.Timestamp;
import se.pridatra.util.SpeedSample;
import se.pridatra.util.Tokenizer;
import se.pridatra.util.Util;
import se.pridatra.util.SampleNode;

public class Advertisement extends Page implements RouteProvider {

    public static int timeoutMillis = 3000;
    /**
     * Set by the wire constructor only when the image is not flagged as top, or by read; getExtra
     * hands it out.
     */
    public SampleNode bannerImage = null;
    public SpeedSample imageTop = null;
    public SpeedSample imageInfo = null;
    public SpeedSample imageFooter = null;
    /**
     * Kept only by read and visit; the wire constructor leaves it at 0.
     */
    public long lastShown = 0L;
    public int placement;
    public int priority2 = -1;
    public String linkUrl = null;
    private Vector tags = new Vector();
    private String description2;
    public Advertisement nested = null;
    public boolean textOnly = false;
    /**
     * Local end of the ad's lifetime in epoch milliseconds, computed from the lifetime field in
     * the wire constructor.
     */
    private long expiresAt;
    /**
     * Server-given end time; null means no end, which isLive treats as always live.
     */
    private Timestamp expiry;
    public boolean active;

    public Advertisement() {
    }

    /**
     * Builds the nested holder: only label, name and tags are set, and every other field keeps its
     * default.
     */
    private Advertisement(String label, Vector tags, String name) {
        this.label = label;
        this.name = name;
        this.tags = tags;
    }

    /**
     * Reads fields in the order writeHeader writes them. hasImages adds one length-prefixed image
     * after them, which writeHeader never writes, so saved lists are read with hasImages false.
     */
    public Advertisement(DataReader reader, int time, int version, boolean requireBanner, boolean hasImages) throws IOException {
        super(reader, time, version);
        this.active = false;
        this.type = 11;
        // Tags arrive as one string split by Tokenizer; the nested ad's tags follow in the next
        // string.
        this.tags = Tokenizer.split(reader.readString());
        Vector nestedTags = Tokenizer.split(reader.readString());
        this.tag = reader.readTinyString();
        this.placement = reader.readByte();
        this.linkUrl = reader.readString();
        this.description2 = reader.readTinyString();
        String nestedLabel = reader.readString();
        short lifetimeSeconds = reader.readShort();
        // Lifetime is in seconds from now; e.g. 60 read at epoch ms T gives T + 60000. A short
        // times 1000 stays within int range.
        this.expiresAt = System.currentTimeMillis() + (long)(lifetimeSeconds * 1000);
        long expiryMillis = reader.readLong();
        // Zero or negative means no fixed expiry, so expiry stays null.
        if(expiryMillis > 0L) {
            this.expiry = Services.clock.fromMillis(expiryMillis);
        }
        textOnly = reader.readBoolean();
        // A text-only ad carries one extra string, which is read and dropped to keep the stream
        // aligned.
        if (textOnly){
            reader.readTinyString();
        }

        if(hasImages) {
            // One flag chooses the slot for the single image: false puts it in bannerImage wrapped
            // in a SampleNode, true puts it in imageTop. A zero length stores nothing.
            boolean isTopImage = reader.readBoolean();
            int length = reader.readInt();
            if(length > 0 && !isTopImage) {
                byte[] bannerBytes = readBytes(reader, length);
                this.bannerImage = new SampleNode(Services.imageFactory.decode(bannerBytes));
            } else if(length > 0 && isTopImage) {
                byte[] topBytes = readBytes(reader, length);
                this.imageTop = Services.imageFactory.decode(topBytes);
            }

            // With requireBanner set, a non-text-only ad fails unless a top image was decoded
            // here; a bannerImage alone does not satisfy the check.
            if(!textOnly && requireBanner && this.imageTop == null) {
                throw new IOException("No banner");
            }
        }
        // Pairs the second label and tag list read above with this ad's getName().
        this.nested = new Advertisement(nestedLabel, nestedTags, this.getName());
    }

    /**
     * Write order must match the constructor's read order without images; the lifetime and the
     * text-only string are not kept.
     */
    public void writeHeader(DataWriter writer) throws IOException {
        // Page fields are written first, ahead of the tag strings, matching the super call's place
        // at the start of the constructor.
        super.writeCompact(writer, 0, true);
        writer.writeShortString(this.joinTags(this.tags));
        // Requires nested to be non-null; ads built by the wire constructor always have one.
        writer.writeShortString(this.joinTags(this.nested.tags));
        writer.writeByteString(this.tag);
        writer.writeByte(this.placement);
        writer.writeShortString(this.linkUrl);
        writer.writeByteString(this.description2);
        writer.writeShortString(this.nested.label);
        writer.writeShort(0);
        // Zero stands for no expiry, which the constructor maps back to a null expiry.
        writer.writeLong(this.expiry == null?0L:this.expiry.getMillis());
        writer.writeBoolean(this.textOnly);
        if (this.textOnly) {
            writer.writeByteString(null);
        }
    }

    /**
     * Reads exactly length bytes in chunks of at most 8192; e.g. 20000 reads 8192, 8192, then a
     * fresh 3616-byte array. Callers pass only positive lengths, and each chunk is counted as
     * fully read, so readFullyInto must fill it.
     */
    private static byte[] readBytes(DataReader reader, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[Math.min(length, 8192)];
        int remaining = length;
        while(remaining > 0) {
            if(remaining < chunk.length) {
                chunk = new byte[remaining];
            }
            reader.readFullyInto(chunk);
            out.write(chunk, 0, chunk.length);
            remaining -= chunk.length;
        }
        return out.toByteArray();
    }

    /**
     * Comma-joins the values' string forms; e.g. [a, b] gives "a,b", and an empty Vector gives an
     * empty string.
     */
    private String joinTags(Vector values) {
        StringBuffer buffer = new StringBuffer();

        for(int i = 0; i < values.size(); ++i) {
            if(i != 0) {
                buffer.append(',');
            }

            buffer.append(values.elementAt(i));
        }

        return buffer.toString();
    }

    @Override
    public SampleNode getExtra() {
        return this.bannerImage;
    }

    /**
     * True only when tag, split at ';', has at least three parts and the third parses as an int;
     * e.g. "a;b;12" passes, while "a;b" and "a;b;x" fail.
     */
    public boolean hasValidVersion() {
        String[] parts = Util.split(this.tag, ";");
        if(parts.length >= 3) {
            try {
                Integer.parseInt(parts[2]);
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public String getDistanceText() {
        // Distance text is null unless the tag carries a numeric third part.
        return this.hasValidVersion()?super.getDistanceText():null;
    }

    @Override
    public String getDisplayName() {
        return this.description2;
    }

    @Override
    public Vector getDefaultSections() {
        // A live ad returns its own tags Vector, not a copy, so a caller's changes alter the ad;
        // an expired ad gets a fresh fixed list of six section names.
        if(this.isLive()) {
            return this.tags;
        } else {
            Vector sections = new Vector();
            sections.addElement("image");
            sections.addElement("info");
            sections.addElement("footer");
            sections.addElement("noSave");
            sections.addElement("noShare");
            sections.addElement("noTopIcon");
            return sections;
        }
    }

    @Override
    public RouteProvider read(DataReader reader) throws IOException {
        // Mirrors visit field for field: four length-prefixed images, where 0 means absent, then
        // the flags and values in visit's order.
        super.read(reader);
        int length = reader.readInt();
        if(length > 0) {
            byte[] bannerBytes = readBytes(reader, length);
            this.bannerImage = new SampleNode(Services.imageFactory.decode(bannerBytes));
        }

        length = reader.readInt();
        if(length > 0) {
            byte[] topBytes = readBytes(reader, length);
            this.imageTop = Services.imageFactory.decode(topBytes);
        }

        length = reader.readInt();
        if(length > 0) {
            byte[] infoBytes = readBytes(reader, length);
            this.imageInfo = Services.imageFactory.decode(infoBytes);
        }

        length = reader.readInt();
        if(length > 0) {
            byte[] footerBytes = readBytes(reader, length);
            this.imageFooter = Services.imageFactory.decode(footerBytes);
        }

        this.active = reader.readBoolean();
        this.lastShown = reader.readLong();
        if(reader.readBoolean()) {
            this.description2 = reader.readTinyString();
        }

        this.expiry = Services.clock.fromMillis(reader.readLong());
        // These three values are expiresAt, placement and priority2 as visit writes them; they are
        // consumed to stay aligned and are not assigned.
        reader.readLong();
        reader.readInt();
        reader.readInt();
        if(reader.readBoolean()) {
            this.linkUrl = reader.readTinyString();
        }

        if(reader.readBoolean()) {
            this.tags = Tokenizer.split(reader.readString());
        }

        // Only the label is restored; the new nested ad's tags and name keep their defaults.
        if(reader.readBoolean()) {
            this.nested = new Advertisement();
            this.nested.label = reader.readTinyString();
        }

        return this;
    }

    @Override
    public void visit(DataWriter writer) throws IOException {
        // Each image is encoded and prefixed with its byte length; a length of 0 marks a missing
        // image, which read skips.
        super.visit(writer);
        byte[] bytes;
        if(this.bannerImage != null) {
            bytes = Services.imageFactory.encode(this.bannerImage.sample);
            writer.writeInt(bytes.length);
            writer.write(bytes, 0, bytes.length);
        } else {
            writer.writeInt(0);
        }

        if(this.imageTop != null) {
            bytes = Services.imageFactory.encode(this.imageTop);
            writer.writeInt(bytes.length);
            writer.write(bytes, 0, bytes.length);
        } else {
            writer.writeInt(0);
        }

        if(this.imageInfo != null) {
            bytes = Services.imageFactory.encode(this.imageInfo);
            writer.writeInt(bytes.length);
            writer.write(bytes, 0, bytes.length);
        } else {
            writer.writeInt(0);
        }

        if(this.imageFooter != null) {
            bytes = Services.imageFactory.encode(this.imageFooter);
            writer.writeInt(bytes.length);
            writer.write(bytes, 0, bytes.length);
        } else {
            writer.writeInt(0);
        }

        writer.writeBoolean(this.active);
        writer.writeLong(this.lastShown);
        if(this.description2 != null && this.description2.length() > 0) {
            writer.writeBoolean(true);
            writer.writeByteString(this.description2);
        } else {
            writer.writeBoolean(false);
        }

        writer.writeLong(this.expiry == null?0L:this.expiry.getMillis());
        writer.writeLong(this.expiresAt);
        writer.writeInt(this.placement);
        writer.writeInt(this.priority2);
        if(this.linkUrl != null && this.linkUrl.length() > 0) {
            writer.writeBoolean(true);
            writer.writeByteString(this.linkUrl);
        } else {
            writer.writeBoolean(false);
        }

        // Tags go out through Tokenizer.join and come back through Tokenizer.split; an empty list
        // writes only a false flag.
        String joinedTags = null;
        if(this.tags.size() > 0) {
            joinedTags = Tokenizer.join(this.tags);
        }

        if(joinedTags != null && joinedTags.length() > 0) {
            writer.writeBoolean(true);
            writer.writeShortString(joinedTags);
        } else {
            writer.writeBoolean(false);
        }

        // The nested label is written only when non-empty; otherwise read leaves nested as it was.
        if(this.nested != null && this.nested.label != null && this.nested.label.length() > 0) {
            writer.writeBoolean(true);
            writer.writeByteString(this.nested.label);
        } else {
            writer.writeBoolean(false);
        }

    }

    public boolean isLive() {
        // Live until the current time reaches the expiry millis.
        return this.expiry == null || System.currentTimeMillis() < this.expiry.getMillis();
    }

    public Timestamp getExpiry() {
        return this.expiry;
    }

    public long getExpiresAt() {
        return this.expiresAt;
    }

    @Override
    public boolean equals(Object other) {
        if(other instanceof Advertisement) {
            Advertisement ad = (Advertisement)other;
            // Equal when Page equality holds and the tag strings match, with two null tags
            // counting as equal.
            return super.equals(other) && (this.tag == null && ad.tag == null || this.tag != null && this.tag.equals(ad.tag));
        } else {
            return false;
        }
    }

    @Override
    public boolean isSynced() {
        // Membership uses equals, so any entry that is equal by super.equals and tag counts; the
        // first call loads the list from storage.
        return AdvertisementList.getInstance().ads.contains(this);
    }

    @Override
    public int hashCode() {
        // Equal ads are always equal under super.equals, so super's hash stays consistent with
        // equals as long as Page's own pair is.
        return super.hashCode();
    }

    @Override
    public boolean isBold() {
        return true;
    }

}
