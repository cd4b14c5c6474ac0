/*
 * Holds a sample together with a kind, flags and a link to a parent node. The reading constructors
 * take kind, flags and a parent index byte, where -1 means no parent, then a byte block whose
 * length is a variable-length int, and the image factory decodes that block. Parents are looked up
 * by index among the nodes already read, so a parent must come before its children.
 */
package se.pridatra.util;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.request.DataReader;
import se.pridatra.support.Services;

public class SampleNode
{
    public byte kind;
    public byte flags;
    public SampleNode parent;
    public SpeedSample sample;

    public SampleNode(SpeedSample sample)
    {
        this.sample = sample;
    }

    public SampleNode(DataReader reader, SampleNode[] nodes) throws IOException
    {
        kind  = reader.readByte();
        flags = reader.readByte();

        // -1 means no parent
        byte parIdx = reader.readByte();
        if (parIdx != -1)
            parent = nodes[parIdx];

        // The block length is read first, and the array is then filled from the reader before
        // decoding.
        byte[] data = new byte[reader.readVariableInt()];
        reader.readFullyInto(data);
        this.sample = Services.imageFactory.decode(data);
    }

    /**
     * Reads the same format as the array constructor but looks the parent up in a Vector.
     */
    public SampleNode(DataReader reader, Vector nodes) throws IOException
    {
        kind  = reader.readByte();
        flags = reader.readByte();
        byte parIdx = reader.readByte();
        if (parIdx != -1)
            this.parent = (SampleNode) nodes.elementAt(parIdx);

        byte[] data = new byte[reader.readVariableInt()];
        reader.readFullyInto(data);
        this.sample = Services.imageFactory.decode(data);
    }
}
