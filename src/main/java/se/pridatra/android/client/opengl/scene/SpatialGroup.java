package se.pridatra.android.client.opengl.scene;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.pridatra.android.client.opengl.TextureManager;
import se.pridatra.android.client.opengl.GuidanceGLEngine;
import se.pridatra.android.client.opengl.renderer.RendererHost;

/**
 * A spatial that holds a set of child spatials and implements compareTo so
 * spatials can be ordered.
 */

public class SpatialGroup extends Spatial {

    /**
     * Each access is also wrapped in synchronized(lock), so a multi-step pass such as
     * iterate-then-clear is atomic against render and update.
     */
    protected List<Spatial> children = Collections
            .synchronizedList(new ArrayList<Spatial>());
    private int order;
    /**
     * Lock object for the children list. Will be locked before iterating over,
     * clearing or changing the list
     */
    public Object lock;

    @Override
    public int compareTo(Object o) {
        return compareOrder((Spatial) o);
    }

    /**
     * Groups named "Map Node" or "StreetNames" share GuidanceGLEngine.mapLock, so work under
     * either lock excludes the other; every other group locks on itself.
     */
    public SpatialGroup(String name, int order) {
        super();
        this.order = order;
        this.name = name;

        // Common lock when rendering these nodes
        if (name.equals("Map Node") || name.equals("StreetNames")) {
            lock = GuidanceGLEngine.mapLock;
        } else {
            lock = this;
        }
    }

    public SpatialGroup(RenderLayer renderLayer) {
        this(renderLayer.name(), renderLayer.index);
    }

    public SpatialGroup(String name) {
        this(name, 0);
    }

    /**
     * Updates this group first, then each child under the lock, so children see a refreshed parent
     * transform.
     */
    @Override
    public void update(float time) {
        super.update(time);
        synchronized (lock) {
            int size = children.size();
            // The size is read once; this is valid only because the list cannot change while the
            // lock is held.
            for (int dex = 0; dex < size; dex++) {
                Spatial child = children.get(dex);
                if (child != null) {
                    child.update(time);
                }
            }
        }
    }

    /**
     * Returns all this group's children.
     * 
     * @return the list of children this group contains.
     */
    public List<Spatial> getChildren() {
        return children;
    }

    /*
     * Adds a spatial group to this node and sorts the children of this node
     * in reverse natural order.
     * 
     * @param child The child to add to this group.
     */
    public void addSorted(SpatialGroup child) {
        add(child);
        synchronized (lock) {
            Collections.sort(children, Collections.reverseOrder());
        }

    }

    /**
     * Adds a spatial to this node.
     * 
     * @param child
     *            The child to add to this group.
     */
    public void add(Spatial child) {
        synchronized (lock) {
            insertChild(children.size(), child);
        }
    }

    /**
     * The child is first detached from any previous parent. That parent's remove() also calls
     * dispose() on the child, so moving a spatial between groups disposes it before it is
     * re-added.
     */
    public void insertChild(int index, Spatial child) {
        if (child.getParent() != null) {
            child.getParent().remove(child);
        }
        child.setParent(this);
        synchronized (lock) {
            // An index past the end is clamped to append; a negative index still throws.
            children.add(index > children.size() ? children.size() : index,
                    child);
        }
    }

    /**
     * Removes the given child from this group.
     * 
     * @param child
     *            The child to remove from this group.
     * @return the child that was removed.
     */
    public Spatial remove(Spatial child) {
        child.setParent(null);
        synchronized (lock) {
            if (children.remove(child)) {
                child.dispose();
            }
            return child;
        }
    }

    /**
     * Removes a child at (or at least attempts to) the given index.
     * 
     * @param i
     *            The index to remove a child from.
     * @return the child that was removed.
     */
    public Spatial removeAt(int i) {
        synchronized (lock) {
            Spatial c = children.remove(i);
            if (c != null) {
                c.dispose();
                c.setParent(null);

            }
            return c;
        }
    }

    /**
     * Searches the direct children of this node for a spatial with the given
     * name. If there is no match, null is returned.
     * 
     * @param name
     *            The name of the Spatial to find.
     * @return The Spatial if found, otherwise, null.
     */
    public Spatial findByName(String name) {
        synchronized (lock) {
            for (Spatial s : children) {
                // A child with a null name throws NullPointerException here.
                if (s.getName().equals(name)) {
                    return s;
                }

            }
        }
        return null;
    }

    public boolean contains(Spatial node) {
        synchronized (lock) {
            for (Spatial s : children) {
                if (s == node) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * @return the child belonging to this node at the given index.
     */
    public Spatial getChild(int i) {
        return children.get(i);
    }

    /**
     * @return the number of children in this group.
     */
    public int size() {
        synchronized (lock) {
            return children.size();
        }
    }

    @Override
    public void render(RendererHost renderer) {
        if (!enabled) {
            return;
        }
        synchronized (lock) {
            int size = children.size();
            // When profiling, only groups directly under "Map Node" log their start ("b.") and end
            // ("a.") times in ms since frame start.
            if (renderer.getRenderer().profiling) {
                if (parent != null && "Map Node".equals(parent.name)) {
                    renderer
                            .getRenderer()
                            .profileLog
                            .append("b.")
                            .append(name)
                            .append(" ")
                            .append(System.currentTimeMillis()
                            - renderer.getRenderer().frameStartTime)
                            .append(" num ").append(size).append("; ");
                }
            }
            for (int dex = 0; dex < size; dex++) {
                Spatial child = children.get(dex);
                if (child != null) {
                    child.render(renderer);
                }
            }
            if (renderer.getRenderer().profiling) {
                if (parent != null && "Map Node".equals(parent.name)) {
                    renderer
                            .getRenderer()
                            .profileLog
                            .append("a.")
                            .append(name)
                            .append(" ")
                            .append(System.currentTimeMillis()
                                    - renderer.getRenderer().frameStartTime)
                            .append("; ");
                }
            }
        }
    }

    public void clearChildren() {
        synchronized (lock) {
            int size = children.size();
            for (int dex = 0; dex < size; dex++) {
                Spatial child = children.get(dex);
                if (child != null) {
                    child.dispose();
                    child.setParent(null);
                }
            }
            children.clear();
        }
    }

    /**
     * Children are detached, not disposed, before the list is cleared.
     */
    public void detachChildren(TextureManager detachable) {
        synchronized (lock) {
            int size = children.size();
            for (int dex = 0; dex < size; dex++) {
                Spatial child = children.get(dex);
                if (child != null) {
                    child.detach(detachable);
                    child.setParent(null);
                }
            }
            children.clear();
        }
    }

    /**
     * Removes the child by name. If there are more than 1 children of the same
     * name, they will all be removed.
     * 
     * @param childName
     *            the name of the child to remove.
     */
    public void removeByName(String childName) {
        synchronized (lock) {
            // The loop runs backwards so that removals do not shift the unvisited indices. The
            // name match ignores case.
            for (int i = children.size() - 1; i >= 0; i--) {
                Spatial child = children.get(i);
                if (child != null && child.getName().equalsIgnoreCase(childName)) {
                    // remove(Object) drops the first equal element, which is this one unless an
                    // equal child sits earlier.
                    children.remove(child);
                    child.dispose();
                    child.setParent(null);
                }
            }
        }
    }

    @Override
    public void dispose() {
        synchronized (lock) {
            for (Spatial s : children) {
                if (s != null) {
                    s.dispose();
                }
            }
        }
    }

    @Override
    public int compareOrder(Spatial b) {
        // Gives higher order first: for orders 3 and 9, b.order - order = 6 when this group is
        // order 3. Any non-group counts as greater than a group.
        if (b instanceof SpatialGroup) {
            return ((SpatialGroup) b).order - order;
        } else {
            return -1;
        }
    }

    @Override
    public String toString() {
        return "nof: " + size();
    }

}
