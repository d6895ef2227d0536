package com.renrerex.drawfx.graphics;

/**
 * Uniform cubic B-spline over x,y,z triples, with the end points repeated so the curve starts and
 * ends exactly on them.
 */
class CubicSplineCurve extends CurveBase {

	CubicSplineCurve(double [] controlPoints, int pointsPerSegment)
	{
		prepareControlPoints(controlPoints, pointsPerSegment);
	}

	/**
	 * controlPoints holds x,y,z triples, so its length should be a multiple of 3. Two copies of
	 * the first and last triple are added at each end.
	 */
	protected void prepareControlPoints(double [] controlPoints, int pointsPerSegment)
	{
		steps = pointsPerSegment;
		// Add dummy control points to expand list of control points so that
		// curve goes through the real end points.
		points = new double[controlPoints.length + 3*4];
		System.arraycopy(controlPoints, 0, points, 3*2, controlPoints.length);
		
		// Dummy control points at start so that curve starts at (x1,y1).
		points[0] = points[3*2];
		points[1] = points[3*2+1];
		points[2] = points[3*2+2];
		points[3] = points[3*2];
		points[4] = points[3*2+1];
		points[5] = points[3*2+2];
		
		// Dummy control points at end so that curve ends at (x_n,y_n).
		points[points.length - 3] = points[points.length - 3*3];
		points[points.length - 2] = points[points.length - 3*3 + 1];
		points[points.length - 1] = points[points.length - 3*3 + 2];
		points[points.length - 6] = points[points.length - 3*3];
		points[points.length - 5] = points[points.length - 3*3 + 1];
		points[points.length - 4] = points[points.length - 3*3 + 2];
	}

	@Override
	double [] sampleCurve()
	{
		int n = points.length / 3;
		// Sampling stops early when a marker is set.
		String marker = Graphic.getStopMarker();
		
		// Allocate list points (x,y,z) for sampled curve.
		double [] out = new double[3*((n - 3) * steps + 1)];
		
		// Add the interpolated points
		int offset = 0;
		
		// n triples give n-3 segments of steps points plus this start point: 3 real points with
		// steps 4 give 17 points.
		evaluateSegment(2, 0, points, out, offset);
		offset += 3;
		
		for (int s = 2; s < n-1; s++) {
			for (int i = 1; i <= steps; i++) {
				evaluateSegment(s, (double)i/steps, points, out, offset);
				offset += 3;
				if (marker != null)
					break;
			}
			// Entries of out not reached before stopping stay 0.
			if (marker != null)
				return out;
		}
		
		return out;

	}
	
	private void evaluateSegment(int s, double t, double [] cp, double [] out, int at)
	{
		double cx = 0, cy = 0, cz = 0;
		// Segment s blends triples s-2 to s+1.
		for (int i = (s-2)*3, index = -2; index <= 1; index++)
		{
			double wi = basisWeight(index,t);
			cx += wi*cp[i++];
			cy += wi*cp[i++];
			cz += wi*cp[i++];
		}
		out[at] = cx;
		out[at+1] = cy;
		out[at+2] = cz;
	}

	/**
	 * At t=0 the weights are 1/6, 4/6, 1/6, 0, so three copies of a point give that point; for any
	 * t they sum to 1.
	 */
	protected double basisWeight(int index, double t)
	{
		if (index == -2)
			return (((-t + 3)*t - 3)*t + 1)/6; // (-t^3 + 3 t^2 - 3t + 1) / 6
		if (index == -1)
			return ((3*t - 6)*t*t + 4)/6;  // (3 t^3 - 6 t^2 + 4) / 6
		if (index == 0)
			return (((-3*t + 3)*t + 3)*t + 1)/6; // (-3 t^3 + 3 t^2 + 3 t + 1) / 6
			
		return t*t*t/6;
	}


}
