/*
 * Holds camera settings and builds projection and view matrices in the column-major layout used by
 * android.opengl.Matrix. Eye, target, up and position are set by copying into fields the camera
 * owns. computeProjectionMatrix must run with the viewport size before getProjectionMatrix returns
 * a filled matrix. The orthographic mode reads the static orthoWidth and orthoHeight, which every
 * instance shares.
 */
package se.pridatra.android.client.opengl;

import android.opengl.Matrix;

import java.nio.FloatBuffer;

import se.pridatra.android.client.opengl.math.Vector3;

public class Camera2 {
	
	/**
	 * Shared by all cameras and read only in orthographic mode; both stay -1 until they are
	 * assigned.
	 */
	public static float orthoWidth = -1.0f, orthoHeight = -1.0f;
	
	public FloatBuffer projectionBuffer;
	
	private int viewportWidth, viewportHeight;
	private float aspectRatio;
	public boolean orthographic;
	
	protected Vector3 position = new Vector3();
	protected Vector3 eye = new Vector3();
	protected Vector3 target = new Vector3();
	protected Vector3 up = new Vector3(0.0f, 1.0f, 0.0f);

	/**
	 * A fraction of π: 0.125·π is 22.5°, which is half of the vertical view angle.
	 */
	private float fieldOfView = 0.125f;
	private float nearPlane = 0.00001f;
	private float farPlane = 1000.0f;

	private float[] projectionMatrix = new float[16];
	
	public Camera2() {
	}

	/**
	 * Returns the camera's own instance, so changes the caller makes to it move the camera.
	 */
	public Vector3 getPosition() {
		return position;
	}
	
	public void setPosition(Vector3 position) {
		this.position.copyFrom(position);
	}

	public void setEye(Vector3 eye) {
		this.eye.copyFrom(eye);
	}
	
	public Vector3 getTarget() {
		return target;
	}

	public void setTarget(Vector3 target) {
		if (eye == null) {
			eye = new Vector3(target.x, target.y - 3.0f, target.z);
		}
		this.target.copyFrom(target);
	}
	
	public void setUp(Vector3 up) {
		this.up.copyFrom(up);
	}
	
	public void setFieldOfView(float fieldOfView) {
		this.fieldOfView = fieldOfView;
	}
	
	public float[] computeProjectionMatrix(int viewportWidth, int viewportHeight) {
		this.viewportWidth = viewportWidth;
		this.viewportHeight = viewportHeight;
		// A viewport height of zero makes the aspect ratio infinite or NaN.
		this.aspectRatio = (float)viewportWidth / (float)viewportHeight;
		
		Matrix.setIdentityM(projectionMatrix, 0);
		if (!orthographic) {
			 // Example: tan(0.125·3.141592) ≈ 0.414, so mm[5] ≈ 2.414; with an aspect ratio of
			 // 1.5, xScale ≈ 0.621 and mm[0] ≈ 1.61.
			 float yScale = (float)Math.tan(fieldOfView * 3.141592f);
			 float xScale = yScale * aspectRatio;
			 float[] mm = new float[16];
			 mm[0] = 1 / xScale;
			 mm[1] = 0;
			 mm[2] = 0;
			 mm[3] = 0;
			 mm[4] = 0;
			 mm[5] = 1 / yScale;
			 mm[6] = 0;
			 mm[7] = 0;
			 mm[8] = 0;
			 mm[9] = 0;
			 mm[10] = -(farPlane + nearPlane) / (farPlane - nearPlane);
			 // Puts -z into w so that the perspective divide shrinks distant points; indices 10
			 // and 14 map depth between the near and far planes.
			 mm[11] = -1;
			 mm[12] = 0;
			 mm[13] = 0;
			 mm[14] = -(2 * farPlane * nearPlane) / (farPlane - nearPlane);
			 mm[15] = 0;
			 // The array is replaced rather than filled, so an array returned by an earlier call
			 // does not see later changes.
			 projectionMatrix = mm;
		} else {
			float width = orthoWidth, height = orthoHeight;
			Matrix.orthoM(projectionMatrix, 0, -width / 2, width / 2, -height / 2, height / 2, nearPlane, farPlane);
		}
		
		// The buffer shares the current array, so it must be wrapped again after each call.
		projectionBuffer = FloatBuffer.wrap(projectionMatrix);
		
		return projectionMatrix;
	}
	
	public void setOrthographic(boolean orthographic) {
		this.orthographic = orthographic;
	}
	
	/**
	 * Fills the caller's array and returns it. Orthographic mode moves the scene one unit away and
	 * rotates it 90° about X; perspective mode looks from eye to target and then shifts the scene
	 * down one unit.
	 */
	public float[] computeViewMatrix(float[] viewMatrix) {
		Matrix.setIdentityM(viewMatrix, 0);
		if (orthographic) {
			Matrix.translateM(viewMatrix, 0, 0, 0, -1);
			Matrix.rotateM(viewMatrix, 0, 90, 1, 0, 0);
		} else {
			Matrix.setLookAtM(viewMatrix, 0, eye.x, eye.y, eye.z, target.x, target.y, target.z, up.x, up.y, up.z);
			Matrix.translateM(viewMatrix, 0, 0, -1, 0);
		}
		
		return viewMatrix;
	}
	
	/**
	 * Returns the camera's own array and ignores the argument.
	 */
	public float[] getProjectionMatrix(float[] projectionMatrix) {
		return this.projectionMatrix;
	}
}
