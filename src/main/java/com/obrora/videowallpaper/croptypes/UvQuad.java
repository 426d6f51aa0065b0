package com.obrora.videowallpaper.croptypes;

/**
 * A texture window: U and V from min to max.
 */
public class UvQuad {
	public final float minU;
	public final float minV;
	public final float maxU;
	public final float maxV;

	public UvQuad(float minU, float minV, float maxU, float maxV) {
		this.minU = minU;
		this.minV = minV;
		this.maxU = maxU;
		this.maxV = maxV;
	}
}
