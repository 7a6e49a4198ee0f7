/*
 * Holds a camera's focal lengths and center point along u and v, together with four distortion
 * coefficients, as plain mutable floats. They are read and written through getters and setters,
 * with no validation and no derived values.
 */
package com.belvebex.panorama.dataobjects;

/**
 * Representation of camera intrinsics and distortion parameters.
 */
public class CameraIntrinsics {

	/**
	 * Every field starts at 0 until its setter is called, so a freshly constructed object reports
	 * zero focal lengths and a center at (0, 0).
	 */
	private float uFocalLength;
	private float vFocalLength;
	private float uCenter;
	private float vCenter;
	
	/**
	 * K1, K2, P1 and P2 are stored independently; nothing here ties them to the focal lengths or
	 * center above.
	 */
	private float distortionK1;
	private float distortionK2;
	private float distortionP1;
	private float distortionP2;
	
	public float getuFocalLength() {
		return uFocalLength;
	}
	public void setuFocalLength(float uFocalLength) {
		this.uFocalLength = uFocalLength;
	}
	public float getvFocalLength() {
		return vFocalLength;
	}
	public void setvFocalLength(float vFocalLength) {
		this.vFocalLength = vFocalLength;
	}
	public float getuCenter() {
		return uCenter;
	}
	public void setuCenter(float uCenter) {
		this.uCenter = uCenter;
	}
	public float getvCenter() {
		return vCenter;
	}
	public void setvCenter(float vCenter) {
		this.vCenter = vCenter;
	}
	public float getDistortionK1() {
		return distortionK1;
	}
	public void setDistortionK1(float distortionK1) {
		this.distortionK1 = distortionK1;
	}
	public float getDistortionK2() {
		return distortionK2;
	}
	public void setDistortionK2(float distortionK2) {
		this.distortionK2 = distortionK2;
	}
	public float getDistortionP1() {
		return distortionP1;
	}
	public void setDistortionP1(float distortionP1) {
		this.distortionP1 = distortionP1;
	}
	public float getDistortionP2() {
		return distortionP2;
	}
	public void setDistortionP2(float distortionP2) {
		this.distortionP2 = distortionP2;
	}
	
	
}
