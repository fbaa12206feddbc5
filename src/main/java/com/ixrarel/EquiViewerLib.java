/*
 * Static bindings to the native "equiviewer" library, which is loaded once when the class
 * initializes. Every method runs in native code and falls into setup, drawing, touch input and
 * purchase helpers. ViewerActivity uses getParts, getPart1, getPart2 and validate for its ad-free
 * purchase.
 */
package com.ixrarel;

public class EquiViewerLib {

	static {
		// If the library cannot be found, this throws UnsatisfiedLinkError on first use of the
		// class.
		System.loadLibrary("equiviewer");
	}

	// Init
	public static native void init(String cfgRootPath, int max_tex);

	public static native void setDim(int width, int height);

	// Render
	public static native void draw();

	// Touches
	public static native void touchStart(double x, double y);

	public static native void touchMove(double x, double y);

	public static native void touchZoom(double x,double y);
	
	public static native void touchZoom1(double x);

	public static native void touchEnd();

	// Other
	public static native void clear();

	public static native boolean validate(String key);

	public static native String getParts();
	
	public static native String getPart1();
	
	public static native String getPart2();
	
	public static native int calculateFx(int w,int h,int max_res,int max_tex,float blendFx,float speed,boolean isVP);
	
	
}
