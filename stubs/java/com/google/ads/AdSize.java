package com.google.ads;

/**
 * Stand-in for the old AdMob SDK's AdSize (no registry serves that SDK): a banner's size in dp.
 */
public class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	final int intWidth, intHeight;

	private AdSize(int intWidth, int intHeight) {
		this.intWidth = intWidth;
		this.intHeight = intHeight;
	}
}
