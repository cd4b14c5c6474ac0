/*
 * Junction view identified by a string id, with a short priority and optional decoded media.
 * DriveRoute.read uses the priority as a distance window when copying views back onto earlier
 * instructions. Media is decoded from bytes by the shared image factory, replaced on each load and
 * dropped by clearMedia; hasMedia and toString report on it.
 */
package se.pridatra.speech;

import se.pridatra.support.Services;
import se.pridatra.util.SpeedSample;

public class JunctionView extends JunctionBase {

    private SpeedSample media;
    private String id;
    private short priority;

    public boolean hasMedia() {
        return this.media != null;
    }

    @Override
    public void clearMedia() {
        this.media = null;
    }

    @Override
    public String getId() {
        return this.id;
    }

    public short getPriority() {
        return this.priority;
    }

    public JunctionView(String id, short point) {
        this.id = id;
        this.priority = point;
    }

    @Override
    public void loadMedia(byte[] data) {
        this.media = Services.imageFactory.decode(data);
    }

    public SpeedSample getMedia() {
        return this.media;
    }

    @Override
    public String toString() {
        return new StringBuffer().append("JunctionView: id=").append(this.id).append(" requested=").append(this.requested).append(" hasMedia=").append(this.hasMedia()).toString();
    }
}
