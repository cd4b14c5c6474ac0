package se.pridatra.model;

import java.io.IOException;

import se.pridatra.nav.loader.RouteProvider;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.support.Services;
import se.pridatra.util.SpeedSample;

/**
 * A storage class for data that may expire.
 */

public class ExpiringBlob implements RouteProvider {
    /** Data recognition key. */
    public String key;

    /** Time to expire the data, in seconds since the epoch; 0 never expires. */
    public int expiresAt;

    /** Payload information. */
    public SpeedSample payload;

    /**
     * Empty constructor.
     */
    public ExpiringBlob() {
    }

    /**
     * Reads a blob from the legacy stream format.
     */
    public ExpiringBlob(DataReader di) throws IOException {
        this.key = di.readTinyString();
        // The legacy format stores a lifetime in seconds from now, turned into an absolute time at
        // read; zero means it never expires.
        short expire = di.readShort();
        this.expiresAt = (expire == 0) ? 0 :
                         (int) ((System.currentTimeMillis() / 1000) +
                            expire);
        byte[] raw = di.readByteArray();
        payload = Services.imageFactory.decode(raw);
    }

    /**
     * Create a blob with the specified payload.
     */
    public ExpiringBlob(SpeedSample payload) {
        this.payload = payload;
    }

    /**
     * Returns true if this data has not expired.
     */
    public boolean isFresh() {
        // A zero time never expires; any other value is compared with the current time in seconds.
        return expiresAt == 0 ||
            expiresAt > System.currentTimeMillis() / 1000;
    }

    /**
     * Reads this blob from a stream.
     */
    @Override
    public RouteProvider read(DataReader di) throws IOException {
        /* byte */  di.readByte();

        if (di.readBoolean()) {
        this.key = di.readTinyString();
        }
                    // Here expiresAt is stored as an absolute time, unlike the relative lifetime
                    // of the legacy format.
                    this.expiresAt = di.readInt();

                    // A length of zero or less means no payload and leaves payload as it was.
                    int  bin = di.readInt();
                    if (bin > 0) {
                    byte[] temp = new byte[bin];
                    di.readFullyInto(temp);
                    this.payload = Services.imageFactory.decode(temp);
    }
        return this;
    }

    /**
     * Writes this blob to a stream.
     */
    @Override
    public void visit(DataWriter dataout) throws IOException {
        dataout.writeByte(0);
        if (key != null && key.length() > 0) {
            dataout.writeBoolean(true);
            dataout.writeByteString(key);
        } else {
            dataout.writeBoolean(false);
        }
        dataout.writeInt(expiresAt);
        if (payload != null) {
            byte[] raw = Services.imageFactory.encode(payload);
            // The length is written before the bytes so read() can size its buffer; a missing
            // payload is written as length 0.
            dataout.writeInt(raw.length);
            dataout.write(raw, 0, raw.length);
        } else {
            dataout.writeInt(0);
        }
    }

}
