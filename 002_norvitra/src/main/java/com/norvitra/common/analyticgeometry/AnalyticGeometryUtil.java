/*
 * Static 2D helpers on Point, Vector and Line. A Line holds a normal (a, b) and a distance c for
 * the equation a*x + b*y + c = 0. lineTwoPoints builds such a line with a unit normal;
 * linesIntersection and perpendicular work on that form; lineDistance evaluates the left side to
 * tell which side of a line a point lies on. The rest do vector arithmetic, rotations, angles and
 * arc lengths, and every object-returning method builds a new object, leaving its arguments
 * unchanged.
 */
package com.norvitra.common.analyticgeometry;

/**
 * General class for various analytic geometry computations.
 */
public class AnalyticGeometryUtil {
    
	/**
	 * Within this class only isPointBetweenPoints reads this tolerance.
	 */
	public static final double DELTA=0.003;  
	/**
	 * A vector represents an arrow starting at point zero. 
     * It is characterized with length (also called magnitude, 
     * size, norm or value) and phase (also called directionality, 
     * argument, rotation or direction). 
     *
	 * @param vector
	 * @return square root from x^2+y^2
	 */
	public static double vectorLength(Vector vector){
		return  Math.sqrt(vector.getX()*vector.getX()+vector.getY()*vector.getY());
	}


	/**
	 * @param pointA
	 * @param pointB
	 * @return length of the segment (between point A and  point B)
	 */
	public static double distance(Point pointA, Point pointB){
		return  Math.sqrt((pointA.getX()-pointB.getX())*(pointA.getX()-pointB.getX())+(pointA.getY()-pointB.getY())*(pointA.getY()-pointB.getY()));
	}

	public static  Vector vector2Point(Point point1, Point point2) {
		Vector vector=new Vector();
		vector.setX(point2.getX()-point1.getX());
		vector.setY(point2.getY()-point1.getY());
		return vector;
	}

	public static Vector normalizeVector(Vector vector) {
		
		Vector returnVactor=new Vector(vector);
		double vectorLength=vectorLength(vector);
		// A zero-length vector comes back as an unchanged copy rather than being divided by zero.
		if(vectorLength!=0){
			returnVactor.setX(vector.getX()/vectorLength);
			returnVactor.setY(vector.getY()/vectorLength);
		}
		return returnVactor;
	}
	
	
	public static Vector mulVector(Vector vector,double multip){
		Vector vectorResult=new Vector(vector);
		vectorResult.setX(vector.getX()*multip);
		vectorResult.setY(vector.getY()*multip);
		return vectorResult;
		
	}
	
	
	/**
	 * Returns point + vector as a Vector instance, which is a Point because Vector extends Point.
	 */
	public static Point layVector(Point point,Vector vector){
		Vector vectorResult = new Vector();
		vectorResult.setX(point.getX()+vector.getX());
		vectorResult.setY(point.getY()+vector.getY());

		return vectorResult;
	}
	
	public static Line lineTwoPoints(Point point1,Point point2){
		Line line=new Line();
		Vector vector=new Vector();
		// The normal is (y1 - y2, x2 - x1), at right angles to point2 - point1. For example,
		// (20,0) and (10,10) give (-10,-10), which normalizes to about (-0.707,-0.707), with
		// distance 14.142.
		vector.setX(point1.y-point2.y);
		vector.setY(-(point1.x-point2.x));
		vector=normalizeVector(vector);
		line.setVector(vector);
		line.setDistance(-(vector.getX()*point1.getX()+vector.getY()*point1.getY()));
		return line;
	}
	
	public static Point linesIntersection(Line line1,Line line2){
        // The determinant a1*b2 - a2*b1 is exactly zero only for parallel normals, and then null
        // is returned; nearly parallel lines give very large coordinates.
        if((line1.getVector().getX()*line2.getVector().getY()-line2.getVector().getX()*line1.getVector().getY())!=0){
        	Point point=new Point();
          	
        	// Cramer's rule on a1*x + b1*y = -c1 and a2*x + b2*y = -c2; the x formula negates both
        	// its numerator and its denominator, which gives the same value.
        	point.setY((-line2.getDistance()*line1.getVector().getX()+line2.getVector().getX()*line1.getDistance())/
        			(line1.getVector().getX()*line2.getVector().getY()-line2.getVector().getX()*line1.getVector().getY()));
        	point.setX((-line2.getDistance()*line1.getVector().getY()+line2.getVector().getY()*line1.getDistance())/
        			(line1.getVector().getY()*line2.getVector().getX()-line2.getVector().getY()*line1.getVector().getX()));
        	return point;
        }
       return null;
	}
	
	public static Line perpendicular(Line line,Point point){
		// The new normal (b, -a) is the old line's direction, so the result is at right angles to
		// line. It keeps the input normal's length, which is unit length when line came from
		// lineTwoPoints.
		Point vector=new Point();
		vector.setX(line.getVector().getY());
		vector.setY(-line.getVector().getX());
		Line perpendicularLine=new Line();
		perpendicularLine.setVector(vector);
		// c is chosen so the perpendicular passes through point.
		perpendicularLine.setDistance(-(vector.getX()*point.getX()+vector.getY()*point.getY()));
		return perpendicularLine;
	}
	
	public static double angleTwoVectors(Vector vector1,Vector vector2){
		// Returns 0 when either vector has zero length, so the division below never divides by
		// zero.
		if((vector1.getX()*vector1.getX()+vector1.getY()*vector1.getY())*(vector2.getX()*vector2.getX()+vector2.getY()*vector2.getY())==0){
			return 0;
		}
		double angleTwoVectors=Math.acos((vector1.getX()*vector2.getX()+vector1.getY()*vector2.getY())/(Math.sqrt((vector1.getX()*vector1.getX()+vector1.getY()*vector1.getY())*(vector2.getX()*vector2.getX()+vector2.getY()*vector2.getY()))));
		// acos alone gives 0..PI. When the cross product x1*y2 - y1*x2 is negative the result
		// becomes 2*PI minus it, so the angle runs from 0 up to 2*PI; (1,0) to (0,-1) gives
		// 3*PI/2.
		if(((vector1.getX()*vector2.getY())-(vector1.getY()*vector2.getX()))<0){
			angleTwoVectors=Math.PI*2-angleTwoVectors;
		}
		return angleTwoVectors;
	}
	
	public static double arcLength(double radius,double angleRadian){
		return radius*angleRadian;
	}
	
	public static double arcAngle(double radius,double arcLength){
		// With radius 0 this double division gives infinity or NaN, not an exception.
		return arcLength/radius;
	}
	
	public static Vector rotateVectorClockwise(Vector vector){
		Vector vectorRotated=new Vector();
		// Maps (x, y) to (-y, x), e.g. (1,0) to (0,1). This equals rotateVector with +PI/2, which
		// looks clockwise only where the y axis points down.
		vectorRotated.setX(-vector.getY());
		vectorRotated.setY(vector.getX());
		return vectorRotated;
	}
	
	public static Vector rotateVectorAnticlockwise(Vector vector){
		Vector vectorRotated=new Vector();
		// Maps (x, y) to (y, -x), the same as rotateVector with -PI/2.
		vectorRotated.setX(vector.getY());
		vectorRotated.setY(-vector.getX());
		return vectorRotated;
	}
	
	public static Vector rotateVector(Vector vector, double vectorAngleRadian){
		Vector vectorRotated=new Vector();
		// Standard rotation matrix; a positive angle turns from +x toward +y.
		vectorRotated.setX(vector.getX()*Math.cos(vectorAngleRadian)-vector.getY()*Math.sin(vectorAngleRadian));
		vectorRotated.setY(vector.getX()*Math.sin(vectorAngleRadian)+vector.getY()*Math.cos(vectorAngleRadian));
		return vectorRotated;
	}
	
	private static double lineDistance(Line line,Point p){
		// The value is zero on the line and its sign gives the side; it equals the true distance
		// only when the normal has unit length.
		return line.getVector().getX()*p.getX()+line.getVector().getY()*p.getY()+line.getDistance();
	}
	
	public static boolean isInSameHalfSpace(Line line,Point point1,Point point2){
		// A point exactly on the line counts with the negative side, since both sides of the
		// comparison use strict > 0.
		return (lineDistance(line,point1)>0)==(lineDistance(line,point2)>0);
	}

	public static boolean isPointBetweenPoints(Point testPoint,Point start,Point  end){
		// Each coordinate must lie between start and end, with a tolerance of DELTA
		boolean pixelErrXStart=false;
		boolean pixelErrYStart=false;
		
		// The two alternatives accept a coordinate between start and end in either order, widened
		// by DELTA at both ends.
		if((start.getX()+DELTA>=testPoint.getX()&&end.getX()-DELTA<=testPoint.getX())||(start.getX()-DELTA<=testPoint.getX()&&end.getX()+DELTA>=testPoint.getX())){
			pixelErrXStart=true;
		}
		if((start.getY()+DELTA>=testPoint.getY()&&end.getY()-DELTA<=testPoint.getY())||(start.getY()-DELTA<=testPoint.getY()&&end.getY()+DELTA>=testPoint.getY())){
			pixelErrYStart=true;
		}
		
		// Only the bounding box is checked, not whether the point lies on the segment: start
		// (0,0), end (10,10) and test (10,0) return true.
		return pixelErrXStart&&pixelErrYStart;
	}


	public static Point ratioPoint(Point point1,Point point2,double ratioPercentage) {
		Point newPoint=new Point();
		// ratioPercentage acts as a fraction: 0 gives point1, 1 gives point2, and 0.25 between
		// (0,0) and (10,20) gives (2.5,5).
		newPoint.setX(point1.getX()+(point2.getX()-point1.getX())*ratioPercentage);
		newPoint.setY( point1.getY()+(point2.getY()-point1.getY())*ratioPercentage);
		return newPoint;
	}
	
	
	
}
