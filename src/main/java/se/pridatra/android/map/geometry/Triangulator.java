/*
 * Splits a polygon, given as a flat x,y float array, into smaller polygons collected in a Vector.
 * Each pass starts at the vertex with the smallest y and adds vertices alternately from its two
 * neighbour chains. When a remaining vertex lies inside the current triangle, the polygon is cut
 * along that diagonal, and each remainder is handled recursively.
 */
package se.pridatra.android.map.geometry;

import java.util.Vector;

public class Triangulator 
{
	
	/**
	 * True exactly when point 0 lies inside or on triangle 1-2-3: the bounding test rejects points
	 * beyond all three vertices, and each sign test rejects a point on the far side of an edge
	 * from the opposite vertex.
	 */
	private static boolean isValidDiagonal(float x0, float y0, 
			float x1, float y1,
			float x2, float y2,
			float x3, float y3)
	{
		if (((x0 < x1) && (x0 < x2) && (x0 < x3)) ||
			((x0 > x1) && (x0 > x2) && (x0 > x3)) ||
			((y0 < y1) && (y0 < y2) && (y0 < y3)) ||
			((y0 > y1) && (y0 > y2) && (y0 > y3)))
			return false;
		if (crossProduct(x0, y0, x2, y2, x3, y3) * crossProduct(x1, y1, x2, y2, x3, y3) < 0)
			return false;
		if (crossProduct(x0, y0, x1, y1, x3, y3) * crossProduct(x2, y2, x1, y1, x3, y3) < 0)
			return false;
		if (crossProduct(x0, y0, x1, y1, x2, y2) * crossProduct(x3, y3, x1, y1, x2, y2) < 0)
			return false;
		return true;
	}
	
	/**
	 * Copies len floats starting at offset and wraps to the array's start; with length 8, offset 6
	 * and len 4 it yields elements 6, 7, 0, 1. len must not exceed the array length.
	 */
	private static float[] subArray(float arr[], int offset, int len)
	{
		float res[] = new float[len];
		int i = offset + len;
		if (i <= arr.length)
			System.arraycopy(arr, offset, res, 0, len);
		else
		{
			System.arraycopy(arr, offset, res, 0, arr.length - offset);
			System.arraycopy(arr, 0, res, arr.length - offset, i - arr.length);
		}
		return res;
	}

	private static void triangulateInto(float[] coords, Vector polygons)
	{
		int len = coords.length;
		int cIdx = 0;
		// The strict comparison keeps the first vertex on ties for the smallest y.
		for (int i = 2; i < len; i += 2)
			if (coords[i + 1] < coords[cIdx + 1])
				cIdx = i;
		// Indices count floats, so neighbours are two apart and wrap modulo len.
		int prIdx = (cIdx + len - 2) % len;
		int nextIdx = (cIdx + 2) % len;
		float result[] = new float[len];
		result[0] = coords[cIdx];
		result[1] = coords[cIdx + 1];
		result[2] = coords[prIdx];
		result[3] = coords[prIdx + 1];
		int resultLength = 4;
		boolean top = true;
		while (resultLength < len)
		{
			int idx = top ? nextIdx : prIdx;
			int maxIdx = -1;
			for (int i = 0; i < len - resultLength - 2; i += 2)
			{
				idx = (idx + 2) % len;
				if (!isValidDiagonal(coords[idx], coords[idx + 1],
						coords[cIdx], coords[cIdx + 1],
						coords[prIdx], coords[prIdx + 1],
						coords[nextIdx], coords[nextIdx + 1]))
					continue;
				// During the first step, the blocking vertex with the smallest y wins; after that
				// the first one found is used.
				if ((maxIdx >= 0) && !(coords[idx + 1] < coords[maxIdx + 1]))
					continue;
				maxIdx = idx;
				// After the first step the first vertex found is used
				if (resultLength > 4)
					break;
			}
			if (maxIdx >= 0)
			{
				if (resultLength < 6)
				{
					// Split the polygon along the diagonal to maxIdx
					int diff = (maxIdx < cIdx ? len - cIdx + maxIdx : maxIdx - cIdx) + 2;
					float coords1[] = subArray(coords, cIdx, diff);
					float coords2[] = subArray(coords, maxIdx, len - diff + 4);
					triangulateInto(coords1, polygons);
					triangulateInto(coords2, polygons);
					return;
				}
				else
				{
					// Emits the vertices collected so far and recurses on the rest, which keeps
					// two shared vertices, hence the added 4.
					float newArr[] = new float[resultLength];
					System.arraycopy(result, 0, newArr, 0, resultLength);
										
					polygons.addElement(newArr);
					float coords2[] = subArray(
							coords, top ? cIdx : prIdx, len - resultLength + 4);
					triangulateInto(coords2, polygons);
					return;
				}
			}
			// With no vertex blocking, the next vertex is appended and the sides swap; when every
			// vertex has been used, the whole list is one polygon.
			result[resultLength] = coords[nextIdx];
			result[resultLength + 1] = coords[nextIdx + 1];
			resultLength += 2;
			if (resultLength == len)
			{
				polygons.addElement(result);
				return;
			}
			int nextTopIdx = (top ? prIdx + len - 2 : prIdx + 2) % len;
			cIdx = prIdx;
			prIdx = nextIdx;
			nextIdx = nextTopIdx;
			top = !top;
		}
	}
	
	public static Vector triangulate(float[] coords)
	{
		Vector polygons = new Vector();
		triangulateInto(coords, polygons);
		return polygons;
	}
	
	public static float crossProduct(float x0, float y0, float x1, float y1, float x2, float y2)
	{
		return (y2 - y1) * (x0 - x1) - (y0 - y1) * (x2 - x1);
	}
}
