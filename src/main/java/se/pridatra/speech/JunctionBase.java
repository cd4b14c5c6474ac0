/*
 * Common state for junction views: a point position and a requested flag, plus abstract hooks for
 * loading and dropping media and for giving an id. The fields are package-private, so subclasses
 * read them directly.
 */
package se.pridatra.speech;

public abstract class JunctionBase {

    int position;
    boolean requested;

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int value) {
        this.position = value;
    }

    public boolean isRequested() {
        return this.requested;
    }

    public void setRequested(boolean active) {
        this.requested = active;
    }

    public abstract void loadMedia(byte[] data);

    public abstract void clearMedia();

    public abstract String getId();
}
