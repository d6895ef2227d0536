package com.renrerex.drawfx.graphics;

/**
 * A curve through x,y,z control point triples, sampled into points.
 */
abstract class CurveBase {

	double [] points;
	int steps;

	/**
	 * @return the sampled x,y,z triples
	 */
	abstract double [] sampleCurve();
}
