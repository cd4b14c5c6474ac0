package se.pridatra.android.client.opengl.math;

import java.util.logging.Logger;

/**
 * A rotation quaternion with the components x, y, z and w.
 */
public class Matrix4 implements Cloneable {

  /**
   * Defaults form the identity rotation (0, 0, 0, 1).
   */
  public float x = 0f;
  public float y = 0f;
  public float z = 0f;
  public float w = 1f;

  private static final Logger logger = Logger.getLogger(Matrix4.class.getName());
  private static final Vector3 scratchA = new Vector3();
  private static final Vector3 scratchB = new Vector3();
  private static final Vector3 scratchC = new Vector3();  
  
	/**
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Matches copy(). A shallow copy is enough because all fields are primitive floats.
		return this.copy();
	}
	public Matrix4 set(Matrix4 source){
		x = source.x;
		y = source.y;
		z = source.z;
		w = source.w;
		
		return this;
	}

  /**
   * Calculate a quaternion3D from euler angles (Heading Attitude Banking)
   *
   * @param heading Rotation in radians about the X axis.
   * @param attitude Rotation in radians about the Y axis.
   * @param bank Rotation in radians about the Z axis.
   */
  public Matrix4 setEuler(float heading, float attitude, float bank) {

    // Uses half angles. For example, bank = PI gives bank2 = PI/2, sb = 1, cb = 0.
    double bank2 = bank * 0.5f;
    float sb = (float) Math.sin(bank2);
    float cb = (float) Math.cos(bank2);
    double attitude2 = attitude * 0.5f;
    float sa = (float) Math.sin(attitude2);
    float ca = (float) Math.cos(attitude2);
    double heading2 = heading * 0.5f;
    float sh = (float) Math.sin(heading2);
    float ch = (float) Math.cos(heading2);

    float cacb = ca * cb;
    float sasb = sa * sb;
    float casb = ca * sb;
    float sacb = sa * cb;

    w = cacb * ch - sasb * sh;
    x = cacb * sh + sasb * ch;
    y = sacb * ch + casb * sh;
    this.z = casb * ch - sacb * sh;

    // Rescales to unit length so float rounding in the products does not scale later rotations.
    this.normalize();
    return this;
  }

  /**
   * Linearly interpolate between two quaternions and store the result in this quaternion. Uses Spherical Linear
   * Interpolation (SLERP).
   *
   * @param target the other quaternion to lerp between.
   * @param mix the amount to mix between the two [0.0-1.0]
   */
  public void slerp(Matrix4 target, float mix) {

    if (x == target.x && y == target.y && z == target.z && w == target.w) {
      return;
    }

    float x1 = this.x;
    float x2 = target.x;    
    float y1 = this.y;    
    float y2 = target.y;
    float z1 = this.z;
    float z2 = target.z;    
    float w1 = this.w;
    float w2 = target.w;    
    float dot = x1 * x2 + y1 * y2 + z1 * z2 + w1 * w2;
    
    // q and -q are the same rotation. Flipping picks the shorter arc. Note that this rewrites the
    // caller's target in place.
    if (dot < 0.0f) {
    	target.x = -x2;
    	target.y = -y2;
    	target.z = -z2;
    	target.w = -w2;
      dot = -dot;
    }

    float sa= 1 - mix;
    float prevMix = 1 - dot;
    float omega, invSinOmega;
    
    // When dot is above 0.9, for example dot 0.95 gives prevMix 0.05, sin(omega) is close to zero.
    // Plain linear weights 1 - mix and mix are used instead.
    if (prevMix > 0.1f) {      
    omega =(float) Math.acos(dot);
    invSinOmega = (float) (1 / Math.sin(omega));
    sa = (float) Math.sin(sa * omega) * invSinOmega;
    mix = (float) Math.sin(mix * omega) * invSinOmega;
    }
    this.x = this.x*sa+target.x*mix;
    this.y = this.y*sa+target.y*mix;
    this.z = this.z*sa+target.z*mix;
    this.w = this.w*sa+target.w*mix;
  }

  /**
   * Multiply this quaternion3D with another. Result = this * q
   *
   * @param q The other quaternion to multiply with.
   * @param result The quaternion that is set to this * q.
   * @return The result quaternion.
   */
  public Matrix4 multiply(Matrix4 q, Matrix4 result) {

    if (result == null) {
      result = new Matrix4();
    }
    float qw = q.w;
    float qx = q.x;
    float qy = q.y;
    float qz = q.z;
    
    // result must not be this. Later lines still read this after earlier fields of result are
    // written. result may be q, since q is cached in locals. Use multiplyInPlace to update this.
    result.x = this.x*qw + this.y*qz - this.z*qy + this.w*qx;
    result.y = -this.x*qz + this.y*qw + this.z*qx + this.w*qy;
    result.z = this.x*qy - this.y*qx + this.z*qw + this.w*qz;
    result.w = -this.x*qx - this.y*qy - this.z*qz + this.w*qw;
    
    return result;
  }
  public Matrix4 multiplyInPlace(Matrix4 q) {

	    float qw = q.w;
	    float qx = q.x;
	    float qy = q.y;
	    float qz = q.z;
	    // All four components go into locals first, because each one reads every current field.
	    float pw = -this.x*qx - this.y*qy - this.z*qz + this.w*qw;
	    float px = this.x*qw + this.y*qz - this.z*qy + this.w*qx;
	    float py = -this.x*qz + this.y*qw + this.z*qx + this.w*qy;
	    float pz = this.x*qy - this.y*qx + this.z*qw + this.w*qz;
	    this.w=pw;
	    this.x=px;
	    this.y=py;
	    this.z=pz;
	    
	    return this;
  }

  /**
   * Rotates a vector by this quaternion.
   *
   * @param v The vector to rotate
   * @param result A vector that will hold the transformation of the vector v by this quaternion.
   * @return The result of the rotation.
   */
  public Vector3 rotate(Vector3 v, Vector3 result) {

    if (result == null) {
      result = new Vector3();
    }

    // A zero vector stays zero under any rotation, so the expansion is skipped.
    if (v.x == 0 && v.y == 0 && v.z == 0) {
      result.set(0, 0, 0);
    } 
    else 
    {
      float vx = v.x;
      float vy = v.y;
      float vz = v.z;
      
      float w = this.w;
      float x = this.x;
      float y = this.y;
      float z = this.z;

      // Expanded q * v * conjugate(q). This assumes a unit quaternion; otherwise the result is
      // scaled by lengthSquared(). With the identity, result equals v.
      result.x = w * w * vx + y * 2f * w * vz - z * 2f * w * vy + x * x * vx + y * 2f * x * vy
          + z * 2f * x * vz - z * z * vx - y * y * vx;
      result.y = x * 2f * y * vx + y * y * vy + z * 2f * y * vz + w * 2f * z * vx - z * z * vy
          + w * w * vy - x * 2f * w * vz - x * x * vy;
      result.z = x * 2f * z * vx + y * 2f * z * vy + z * z * vz - w * 2f * y * vx - y * y * vz
          + 2f * w * x * vy - x * x * vz + w * w * vz;
    }
    return result;
  }  

  /**
   * Returns the squared length of this quaternion3D.
   *
   * @return the squared length of this quaternion3D
   */
  public float lengthSquared() 
  {
    float wwxxyyzz = this.w*this.w + this.x*this.x + this.y*this.y + this.z*this.z;
    return wwxxyyzz;
  }

  /**
   * Normalizes this quaternion3D, making it a unit quaternion3D.
   */
  public void normalize() {
    float mag2 = lengthSquared();
    float oomag = (float) (1.0 / Math.sqrt(mag2));
    this.x *= oomag;
    this.y *= oomag;
    this.z *= oomag;
    this.w *= oomag;
  }

  @Override
  public String toString() {
    return Matrix4.class.getName() + ": [x=" + x + " y=" + y + " z=" + z + " w=" + w + "]";
  }

  /**
   * Equals method. Are two quaternions identical, compared with Float.compare?
   *
   * @param o object being checked for equality to this.
   * @return true if all components of o are identical to those of this.
   */
  @Override
  public boolean equals(Object o) {
    // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This matches
    // floatToIntBits in hashCode.
    if (!(o instanceof Matrix4)) {
      return false;
    }

    if (this == o) {
      return true;
    }

    Matrix4 other = (Matrix4) o;
    if (Float.compare(x, other.x) != 0) {
      return false;
    }
    
    if (Float.compare(y, other.y) != 0) {
    	return false;
      }
    
    if (Float.compare(z, other.z) != 0) {
    	return false;
      }
    if (Float.compare(w, other.w) != 0) {
    	return false;
      }

    return true;
  }

  /**
   * Hashcode
   *
   * @return the hashcode for this object
   */
  @Override
  public int hashCode() {
		int result = 37;
		int c = 37;
		
		result = c * result + Float.floatToIntBits(x);
		result = c * result + Float.floatToIntBits(y);
		result = c * result + Float.floatToIntBits(z);
		result = c * result + Float.floatToIntBits(w);
		
		return result;
  }
  
	/**
	 * @return a copy of this quaternion
	 */
	public Matrix4 copy()
	{
		// Object.clone copies the four floats.
		try {
			return (Matrix4)super.clone();
		} catch (CloneNotSupportedException e) {
			// should never happen
			throw new AssertionError();
		}
	}

}
