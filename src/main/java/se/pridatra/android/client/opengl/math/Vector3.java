package se.pridatra.android.client.opengl.math;

/*
* A 3D vector class.
*/
public class Vector3{

	//A vector with all fields set to zero.
	public static Vector3 ZERO = new Vector3(0f, 0f, 0f);

	//A unit vector with its z field set to one.
	public static Vector3 UNIT_Z = new Vector3(0f, 0f, 1f);
	
	//A unit vector with its y field set to one.
	public static Vector3 UNIT_Y = new Vector3(0f, 1f, 0f);
	
	/**
	* This vector's x field.
	*/
	public float x;
	/**
	* This vector's y field.
	*/
	public float y;
	/**
	* This vector's z field.
	*/
	public float z;

	/**
	* Creates a new vector with the given x, y, and z values.
	* @param x the new x
	* @param y the new y
	* @param z the new z
	*/
	public Vector3 (float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	/**
	* Creates a new vector with value of zero.
	*/
	public Vector3 () {
		this.x =0;
		this.y =0;
		this.z =0;
	}
	
	/**
	* Returns a new vector which is the sum of this vector and the given
	* vector. In the case of:
	* <p><code>Vectors v1, v2, v3;</code></p>
	* <p><code>v3 = v1.add(v2);</code></p>
	* <p>v3 now contains the sum of v1 and v2.</p>
	* @param vector the vector to add.
	* @return The sum of this vector and the supplied vector.
	*/
	public Vector3 add(Vector3 vector){
		// Allocates a new vector. addInto or addInPlace avoid the allocation.
		return new Vector3 (x + vector.x, y + vector.y, z + vector.z);
	}
	
	/**
	* Sets the supplied vector to be the sum of this vector and the
	* supplied vector.
	* @param vector the vector to add.
	* @param stored the vector to set with the result.
	* @return the stored vector instance that was supplied
	*/
	public Vector3 addInto(Vector3 vector, Vector3 stored) {
		// stored may be this or vector, since every sum is computed before set writes.
		stored.set(x + vector.x, y + vector.y, z + vector.z);
		return stored;
	}
	
	/**
	* Sets the supplied vector to be this vector with an offset added
	* to each component.
	* @param deltaX x offset
	* @param deltaY y offset
	* @param deltaZ z offset   
	* @param stored the vector to set with the result.
	* @return the stored vector instance that was supplied 
	*/
	public Vector3 addOffsetInto(float deltaX, float deltaY, float deltaZ, Vector3 stored) {
		stored.set(deltaX + x, deltaY + y, deltaZ + z);
		return stored;
	}

	public Vector3 subtract(Vector3 vector){
		//subtract a Vector3 instance and return a new Vector3 instance.
		return new Vector3 (x - vector.x, y - vector.y, z - vector.z);
	}
	public Vector3 subtractInto(Vector3 vector, Vector3 stored){
		//subtract a Vector3 instance and put the results in a supplied Vector3 instance.
		stored.set(x - vector.x, y - vector.y, z - vector.z);
		return stored;
	}
	
	
	public float distanceSquared(Vector3 vector){
		// Computed in double to limit rounding before the single cast back to float.
		double dx = x - vector.x;
		double dy = y - vector.y;
		double dz = z - vector.z;
		return (float)(dx * dx + dy * dy + dz * dz);
	}	
	
	public float distance(Vector3 vector){
		return (float)Math.sqrt(distanceSquared(vector));
	}
	
	public boolean isEqualTo(Vector3 vector){
		// Exact float comparison, with no tolerance.
		return (this.x == vector.x && this.y == vector.y && this.z == vector.z); 
	}
	
	public Vector3 normalized(){
		float length = this.length();
		return new Vector3( this.x / length, this.y / length, this.z / length);
	}
	
	public float length(){
		float lengthSquared = x * x + y * y + z * z;
		// A zero vector yields exactly 0 without calling sqrt.
		return (lengthSquared == 0f) ? 0f : (float)Math.sqrt(lengthSquared);
	}
	
	
	@Override
	public String toString(){
		return this.x + ", " + this.y + ", " + this.z;
	}
	
	public void set(float x2, float y2, float z2){
		this.x = x2;
		this.y = y2;
		this.z = z2;
	}
	
	public Vector3 addInPlace(Vector3 other){
		// Modifies and returns this.
		return this.translate(other.x, other.y, other.z);
	}
	
	public Vector3 copyFrom(Vector3 vector){
		 x = vector.x;
		 y = vector.y;
		 z = vector.z;
		 return this;
	}

	public Vector3 translate(float dx, float dy, float dz){
		  x = x + dx;
		  y = y + dy;
		  z = z + dz;
		  return this;
	}

	public static Vector3 lerp(Vector3 vector1, Vector3 v2, float ratio)
	{
		// Writes into vector1 and returns it. No new vector is made. For example, (0,0,0) and
		// (10,0,0) at ratio 0.25 gives (2.5,0,0).
		Vector3 result = vector1;
		result.x = vector1.x + ratio * (v2.x - vector1.x);
		result.y = vector1.y + ratio * (v2.y - vector1.y);
		result.z = vector1.z + ratio * (v2.z - vector1.z);
		return result;
	}
	
	/**
	 * Component-wise product that modifies this.
	 */
	public Vector3 scaleBy(Vector3 other){
		this.x = this.x * other.x;
		this.y = this.y * other.y;
		this.z = this.z * other.z;
		return this;
	}
	
	public Vector3 scale(float value){
		this.x *= value;
		this.y *= value;
		this.z *= value;
		return this;
	}

	public void normalize() {
		float length = length();
		this.x = this.x / length;
		this.y = this.y / length;
		this.z = this.z / length;
	}

	public float dot(Vector3 v2)
	{
		// A null argument is treated as the zero vector, so the result is 0.
		if(v2 == null){
			v2 = new Vector3();
		}
		return this.x * v2.x + this.y * v2.y + this.z * v2.z;
	}


}
