/*
 * A Vector that also carries a format byte, 3 by default.
 */
package se.pridatra.model;

import java.util.Vector;

public class RecordList extends Vector {
    public byte format= 3;

}
