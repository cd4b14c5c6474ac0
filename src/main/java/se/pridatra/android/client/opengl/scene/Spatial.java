package se.pridatra.android.client.opengl.scene;

import se.pridatra.android.client.opengl.TextureManager;
import se.pridatra.android.client.opengl.math.Matrix4;
import se.pridatra.android.client.opengl.math.Vector3;
import se.pridatra.android.client.opengl.renderer.RendererHost;

/**
 * An object that can be added to a scene tree in the render loop.
 */

public abstract class Spatial implements Comparable {

    public String name;

    protected Matrix4 localRotation;
    protected Vector3 localTranslation;
    protected Vector3 localScale = new Vector3(1.0f, 1.0f, 1.0f);

    protected Matrix4 worldRotation;
    protected Vector3 worldTranslation;
    protected Vector3 worldScale = new Vector3(1.0f, 1.0f, 1.0f);

    protected SpatialGroup parent;

    /**
     * Set when the local transform has changed and the world transform needs
     * to be refreshed on the next update.
     */
    public boolean dirty;

    /**
     * If set, the parent's world rotation is not applied to this spatial's
     * world rotation.
     */
    public boolean ignoreParentMatrix;
    /**
     * If set, the world translation is not derived from the parent's
     * transform.
     */
    public boolean ignoreParentTransform;

    /**
     * If set, the parent's world scale is not combined with this spatial's
     * scale.
     */
    public boolean ignoreParentScale;

    @Override
    public int compareTo(Object o) {
        return compareOrder((Spatial) o);
    }

    public Spatial(String name) {
        this.name = name;
        localRotation = new Matrix4();
        localTranslation = new Vector3();
        localScale = new Vector3(1.0f, 1.0f, 1.0f);
        worldRotation = new Matrix4();
        worldTranslation = new Vector3();
        worldScale = new Vector3(1.0f, 1.0f, 1.0f);
    }

    public Spatial() {
        this("Spatial");
    }

    protected boolean enabled = true;

    protected boolean selected = false;

    protected Vector3 tempVector = new Vector3();

    /**
     * Each subclass must return early when it is not enabled, as SpatialGroup does.
     */
    public abstract void render(RendererHost renderer);

    public void update(float time) {
        if (!enabled) {
            return;
        }
        if (dirty) {
            refreshTransform();
        }
    }

    /**
     * Recomputes the world scale, rotation and translation from the parent's
     * world values and the local values, then does the same for all children.
     */
    protected void refreshTransform() {
        if (parent != null) {
            if (!ignoreParentScale) {
                worldScale.copyFrom(parent.worldScale).scaleBy(
                        localScale);
            } else {
                worldScale.copyFrom(localScale);
            }
            // Combine with the parent's rotation
            if (!ignoreParentMatrix) {
                parent.worldRotation.multiply(localRotation,
                        worldRotation);
            } else {
                worldRotation.set(localRotation);
            }

            if (!ignoreParentTransform) {
                parent.worldTransform(localTranslation, worldTranslation);
            } else {
                worldTranslation.copyFrom(localTranslation);
            }

        } else {
            worldTranslation.copyFrom(localTranslation);
            worldScale.copyFrom(localScale);
            worldRotation.set(localRotation);
        }

        // The flag is cleared before the children are recursed, so a re-entrant update does not
        // repeat the work.
        dirty = false;

        if (this instanceof SpatialGroup) {
            synchronized (((SpatialGroup) this).lock) {
                int size = ((SpatialGroup) this).getChildren().size();
                for (int i = 0; i < size; i++) {
                    ((SpatialGroup) this).getChild(i).refreshTransform();
                }
            }
        }
    }

    public String getName() {
        return name;
    }

    public Vector3 getTranslation() {
        return localTranslation;
    }

    public void setTranslation(Vector3 v) {
        setTranslation(v.x, v.y, v.z);
    }

    public Matrix4 getRotation() {
        return localRotation;
    }

    public void setRotation(Matrix4 rotation) {
        localRotation.set(rotation);
        dirty = true;
    }

    public Vector3 getLocalScale() {
        return localScale;
    }

    public void setScale(Vector3 v) {
        setScale(v.x, v.y, v.z);
    }

    public void setTranslation(float x, float y, float z) {
        localTranslation.set(x, y, z);
        dirty = true;
    }

    public Vector3 getWorldTranslation() {
        return worldTranslation;
    }

    public void setScale(float x, float y, float z) {
        localScale.set(x, y, z);
        dirty = true;
    }

    public void setScale(float s) {
        setScale(s, s, s);
    }

    public Matrix4 getWorldRotation() {
        return worldRotation;
    }

    public Vector3 getWorldScale() {
        return worldScale;
    }

    public SpatialGroup getParent() {
        return parent;
    }

    public void setParent(SpatialGroup parent) {
        this.parent = parent;
    }

    /**
     * Transforms the given coordinate by the object to the world coordinates.
     * 
     * @param scratch
     *            a vector to store the result in. If null, a new Vector3 object
     *            is created and returned
     * @return the transformed vector (could be the input scratch)
     */
    public Vector3 worldTransform(Vector3 v, Vector3 scratch) {
        if (scratch == null) {
            scratch = new Vector3();
        }

        // The order is scale, then rotate, then translate, all written into scratch. v is only
        // read unless it is the same object as scratch.
        return getWorldRotation()
                .rotate(scratch.copyFrom(v).scaleBy(getWorldScale()), scratch)
                .addInPlace(getWorldTranslation());
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void detach(TextureManager detachable) {
    }

    public void dispose() {

    }

    /**
     * Non-group spatials sort after groups: they return 1 against a group and 0 against each
     * other.
     */
    public int compareOrder(Spatial spatial) {
        return (spatial instanceof SpatialGroup) ? 1 : 0;
    }
}
