/*
 * Turns CachedBitmap images into OpenGL ES 2.0 2D textures for meshes, mesh buffers and traffic
 * lines, and tracks their GL names. Each loadTexture either reuses a texture cached under the
 * bitmap's name or uploads the bitmap and hands the new name to the drawable. Textures are cached
 * only when the drawable is visible or selected; otherwise they go straight into the discard list.
 * The unload methods move cached textures to that list, and GL names are freed only in
 * deleteDiscardedTextures. Loading and deleting issue GL calls, so they must run on the thread
 * that owns the GL context.
 */
package se.pridatra.android.client.opengl;

import static android.opengl.GLES20.GL_TEXTURE0;
import static android.opengl.GLES20.glActiveTexture;
import static android.opengl.GLES20.glBindTexture;
import static android.opengl.GLES20.glGenTextures;
import static android.opengl.GLES20.glTexParameteri;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import se.pridatra.android.client.opengl.renderer.GL2Renderer;
import se.pridatra.android.client.opengl.scene.TrafficLineContainer;
import se.pridatra.android.client.util.CachedBitmap;

public class TextureManager
{
	/**
	 * Wraps a texture name so the same object can move from the name map into the discard list.
	 */
	class LoadedTexture
	{
		LoadedTexture(int textureId)
		{
			this.textureId = textureId;
		}

		int textureId;
	}

	/**
	 * Keyed by CachedBitmap.getName(), so two bitmaps with the same name share one texture.
	 */
	private Map<String, LoadedTexture> loadedTextures = new HashMap<String, TextureManager.LoadedTexture>();

	/**
	 * Textures waiting for glDeleteTextures.
	 */
	private ArrayList<LoadedTexture> discardedTextures = new ArrayList<TextureManager.LoadedTexture>();

	@SuppressLint("NewApi")
	public synchronized void loadTexture(Mesh mesh)
	{
		// The mesh must carry a texture; getName on a null bitmap throws NullPointerException.
		CachedBitmap cachedBitmap = mesh.getTexture();
		boolean shouldCache = mesh.isVisible();
		String name = cachedBitmap.getName();

		// Only visible meshes consult the cache; an invisible mesh always gets a freshly uploaded
		// texture.
		if (shouldCache)
		{
			LoadedTexture existingTexture = loadedTextures.get(name);
			if (existingTexture != null)
			{
				mesh.setFrame(existingTexture.textureId);
				return;
			}
		}
		Bitmap bm = cachedBitmap.getBitmap();
		if (bm != null && !bm.isRecycled())
		{
			int texId = createLinearTexture(bm);
			LoadedTexture texture = new LoadedTexture(texId);
			if (shouldCache)
			{
				loadedTextures.put(name, texture);
				// Only logs; no texture is evicted when the count passes 1000.
				if (loadedTextures.size() > 1000)
					Log.e("TextureManager", "bitmapfix: loadedtextures contains more than 1000 textures, probably wrong!");
			}
			else
			{
				// The mesh still receives this id, which stays valid only until the next
				// deleteDiscardedTextures call.
				discardedTextures.add(texture);
			}

			mesh.setFrame(texId);
		}
		else
		{
			// On a null or recycled bitmap nothing is uploaded and the drawable keeps its previous
			// id.
			if (bm == null)
				Log.w("TextureManager.loadTexture", "bitmapfix: try to load null bitmap for " + cachedBitmap);
			else
				Log.w("TextureManager.loadTexture", "bitmapfix: try to load recycled bitmap for " + cachedBitmap);
		}
	}

	public synchronized void loadTexture(MeshBuffer mesh)
	{
		CachedBitmap cachedBitmap = mesh.getTextureSource();
		// For mesh buffers, the selected flag decides caching, and textures use nearest filtering
		// with repeat wrapping.
		boolean shouldCache = mesh.isSelected();
		String name = cachedBitmap.getName();

		if (shouldCache)
		{
			LoadedTexture existingTexture = loadedTextures.get(name);
			if (existingTexture != null)
			{
				mesh.setSourceId(existingTexture.textureId);
				return;
			}
		}
		Bitmap bm = cachedBitmap.getBitmap();
		if (bm != null && !bm.isRecycled())
		{
			int texId = createNearestTexture(bm);
			LoadedTexture texture = new LoadedTexture(texId);
			if (shouldCache)
			{
				loadedTextures.put(name, texture);
				if (loadedTextures.size() > 1000)
					Log.e("TextureManager", "bitmapfix: loadedtextures contains more than 1000 textures, probably wrong!");
			}
			else
			{
				discardedTextures.add(texture);
			}

			mesh.setSourceId(texId);
		}
		else
		{
			if (bm == null)
				Log.w("TextureManager.loadTexture", "bitmapfix: try to load null bitmap for " + cachedBitmap);
			else
				Log.w("TextureManager.loadTexture", "bitmapfix: try to load recycled bitmap for " + cachedBitmap);
		}
	}

	/**
	 * Generates one name, binds it on unit 0, sets linear filtering with clamp-to-edge, and
	 * uploads mip level 0 from the bitmap. The texture is left bound afterwards.
	 */
	private int createLinearTexture(Bitmap bm)
	{
		int[] textures = new int[1];
		glGenTextures(1, textures, 0);
		GL2Renderer.checkGlError("GL Texture generation error ");
		int textureid = textures[0];
		glActiveTexture(GL_TEXTURE0);
		glBindTexture(GLES20.GL_TEXTURE_2D, textureid);
		GL2Renderer.checkGlError("GL Texture binding error ");

		glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		GL2Renderer.checkGlError("GL Texture error 6 ");

		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bm, 0);
		GL2Renderer.checkGlError("GL Texture error ");
		return textureid;
	}

	/**
	 * Under OpenGL ES 2.0, repeat wrapping needs power-of-two bitmap dimensions for the texture to
	 * sample.
	 */
	private int createNearestTexture(Bitmap bm)
	{
		int[] textures = new int[1];
		glGenTextures(1, textures, 0);
		int textureid = textures[0];

		glActiveTexture(GL_TEXTURE0);
		glBindTexture(GLES20.GL_TEXTURE_2D, textureid);
		GL2Renderer.checkGlError("GL Texture binding error ");

		glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
		glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		glTexParameteri(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
		GL2Renderer.checkGlError("GL Texture error 6 ");

		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bm, 0);

		GL2Renderer.checkGlError("GL Texture error");
		return textureid;
	}

	public void unloadAll()
	{
		synchronized (this)
		{
			// The GL names stay alive until deleteDiscardedTextures runs; only the name lookup is
			// dropped here.
			for (LoadedTexture loadedTexture : loadedTextures.values())
			{
				discardedTextures.add(loadedTexture);
			}
			loadedTextures.clear();
		}
	}

	public void unloadTextureId(int textureId)
	{
		synchronized (this)
		{
			// Removing from the map while iterating its key set would make the next step throw
			// ConcurrentModificationException. The break prevents this, so only the first matching
			// entry is removed.
			for (String key : loadedTextures.keySet())
			{
				LoadedTexture texture = loadedTextures.get(key);
				if (texture.textureId == textureId)
				{
					loadedTextures.remove(key);
					discardedTextures.add(texture);
					break;
				}
			}
		}
	}

	public synchronized void unloadTextureKey(String textureKey)
	{
		// Unknown keys are ignored.
		LoadedTexture existingTexture = loadedTextures.get(textureKey);
		if (existingTexture != null)
		{
			loadedTextures.remove(textureKey);
			discardedTextures.add(existingTexture);
		}
	}

	public void deleteDiscardedTextures()
	{
		synchronized (this)
		{
			// Collects all pending names into one array and clears the list before deleting; three
			// discarded textures become one glDeleteTextures call with three names.
			int count = discardedTextures.size();
			if (count > 0)
			{
				int[] textures = new int[count];
				int index = 0;
				for (LoadedTexture loadedTexture : discardedTextures)
				{
					textures[index++] = loadedTexture.textureId;
				}
				discardedTextures.clear();
				GLES20.glDeleteTextures(textures.length, textures, 0);
				GL2Renderer.checkGlError("GL error failed to delete textures");
			}
		}
	}

	public String describeStatus()
	{
		StringBuffer message = new StringBuffer();
		// Reports only cached textures, not those waiting in the discard list.
		synchronized (loadedTextures)
		{
			message.append("loadedTextures: " + loadedTextures.size());
		}
		return message.toString();
	}

	/**
	 * Same flow as the mesh variant. Visibility decides caching, nearest/repeat filtering is used,
	 * and the name is passed through setStyleId.
	 */
	public synchronized void loadTexture(TrafficLineContainer line)
	{
		CachedBitmap cachedBitmap = line.getTexture();
		boolean shouldCache = line.isVisible();
		String name = cachedBitmap.getName();

		if (shouldCache)
		{
			LoadedTexture existingTexture = loadedTextures.get(name);
			if (existingTexture != null)
			{
				line.setStyleId(existingTexture.textureId);
				return;
			}
		}
		Bitmap bm = cachedBitmap.getBitmap();
		if (bm != null && !bm.isRecycled())
		{
			int texId = createNearestTexture(bm);
			LoadedTexture texture = new LoadedTexture(texId);
			if (shouldCache)
			{
				loadedTextures.put(name, texture);
				if (loadedTextures.size() > 1000)
					Log.e("TextureManager", "bitmapfix: loadedtextures contains more than 1000 textures, probably wrong!");
			}
			else
			{
				discardedTextures.add(texture);
			}

			line.setStyleId(texId);
		}
		else
		{
			if (bm == null)
				Log.w("TextureManager.loadTexture", "bitmapfix: try to load null bitmap for " + cachedBitmap);
			else
				Log.w("TextureManager.loadTexture", "bitmapfix: try to load recycled bitmap for " + cachedBitmap);
		}
	}
}
