package se.pridatra.android.client.opengl.scene;

import se.pridatra.android.client.opengl.Mesh;

/**
 * A quad mesh whose placement around its origin depends on its type.
 */
public class BillboardQuad extends Mesh {

    private float radius;
    /**
     * the height of the quad
     */
    protected float height;

    public BillboardQuad() {
        this(1, 1);
    }

    public BillboardQuad(float w, float h) {
        this(w, h, (byte) 1);
    }

    /**
     * Constructor
     * 
     * @param w
     *            the width of the quad
     * @param h
     *            the height of the quad
     * @param type
     *            0 starts at the origin, 2 extends to the left of it, 3 is
     *            centered horizontally, any other value is centered on it
     */
    public BillboardQuad(float w, float h, byte type) {
        float vertices[];
        // Two triangles over the vertices 0=bottom-left, 1=bottom-right, 2=top-left, 3=top-right.
        byte indices[] = { 0, 1, 2, 1, 3, 2 };
        // Texture coordinates per vertex, with v flipped so the top of the image maps to y = h.
        float normal[] = { 0, 1, 1, 1, 0, 0, 1, 0 };

        if (type != 0) {
            switch (type) {
            case 2:
                // Type 2 is right-aligned: x runs over [-w, 0] and y over [0, h].
                vertices = new float[] { -w, 0, 0, 0, 0, 0, -w, h, 0, 0, h, 0 };
                break;
            case 3: {
                float w2 = w / 2;
                vertices = new float[] { -w2, 0, 0, w2, 0, 0, -w2, h, 0, w2, h, 0 };
                break;
            }
            default: {
                float w2 = w / 2;
                float h2 = h / 2;
                vertices = new float[] { -w2, -h2, 0, w2, -h2, 0, -w2, h2, 0, w2, h2,
                        0 };
                break;
            }
            }
        } else {
            vertices = new float[] { 0, 0, 0, w, 0, 0, 0, h, 0, w, h, 0 };
        }

        setByteData(indices);
        setVertices(vertices);
        setNormals(normal);
        // The radius is the full width, whatever the type.
        setRadius(w);
        height = h;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float r) {
        this.radius = r;
    }

}
