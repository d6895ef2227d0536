package com.renrerex.drawfx.graphics;

/**
 * Creates sampled splines through control points.
 */
class SplineFactory {

	private SplineFactory() {
	}

	/**
	 * A Catmull-Rom spline through the x,y,z triples, with stepsPerSegment samples a segment.
	 */
	static double [] createCatmullRom(double [] controlPoints, int stepsPerSegment) {
		return new CatmullRomSplineCurve(controlPoints, stepsPerSegment).sampleCurve();
	}
}
