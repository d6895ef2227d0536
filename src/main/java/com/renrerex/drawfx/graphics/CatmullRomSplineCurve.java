package com.renrerex.drawfx.graphics;

class CatmullRomSplineCurve extends CubicSplineCurve {

	/**
	 * Needs at least two control points, since the first segment reads four triples.
	 */
	CatmullRomSplineCurve(double [] controlPoints, int pointsPerSegment)
	{
		super(controlPoints, pointsPerSegment);
	}
	
	@Override
	protected void prepareControlPoints(double [] controlPoints, int pointsPerSegment)
	{
		steps = pointsPerSegment;
		
		// One copy per end is enough here because these weights pass through the control points
		// themselves.
		points = new double[controlPoints.length + 6];
		System.arraycopy(controlPoints, 0, points, 3*1, controlPoints.length);
		
		// Dummy control points at start so that curve starts at (x1,y1).
		points[0] = points[3*1];
		points[1] = points[3*1+1];
		points[2] = points[3*1+2];
		
		// Dummy control points at end so that curve ends at (x_n,y_n).
		points[points.length - 3] = points[points.length - 3*2];
		points[points.length - 2] = points[points.length - 3*2 + 1];
		points[points.length - 1] = points[points.length - 3*2 + 2];

	}
	
	/**
	 * Weights are 0,1,0,0 at t=0 and 0,0,1,0 at t=1, so segment s runs from triple s-1 to triple
	 * s. They always sum to 1.
	 */
	@Override
	protected double basisWeight(int index, double t)
	{
		if (index == -2)
			return ((-t + 2)*t - 1)*t/2;
		if (index == -1) {
			return ((3*t - 5)*t*t + 2)/2;
		}
		if (index == 0) {
			return ((-3*t + 4)*t + 1)*t/2;
		}
		return (t-1)*t*t/2;
	}
}
