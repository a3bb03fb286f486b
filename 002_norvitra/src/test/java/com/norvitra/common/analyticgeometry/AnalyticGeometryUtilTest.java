/*
 * Exercises AnalyticGeometryUtil by printing results to standard output; since no test asserts
 * anything, a test fails only on an exception.
 */
package com.norvitra.common.analyticgeometry;

import junit.framework.TestCase;

public class AnalyticGeometryUtilTest extends TestCase {

	public void testPramTwoPoints(){
		Point point1=new Point();
		point1.setX(20);
		point1.setY(0);
		
		Point point2=new Point();
		point2.setX(10);
		point2.setY(10);
		
		// Both points satisfy the printed equation: -0.707*10 - 0.707*10 + 14.142 is about 0.
		Line line=AnalyticGeometryUtil.lineTwoPoints(point1,point2);
		System.out.println(line);
	}
	
	
	public void testLinesIntersection(){
		
		Point point1=new Point();
		point1.setX(0);
		point1.setY(10);
		
		Point point2=new Point();
		point2.setX(10);
		point2.setY(-30);
		
		Point point3=new Point();
		point3.setX(0);
		point3.setY(-20);
		
		Point point4=new Point();
		point4.setX(10);
		point4.setY(10);
		
		Line line1=AnalyticGeometryUtil.lineTwoPoints(point1,point2);
		Line line2=AnalyticGeometryUtil.lineTwoPoints(point3,point4);
		// The lines are y = 10 - 4x and y = 3x - 20, so the printed point should be about (4.286,
		// -7.143), that is (30/7, -50/7).
		Point intercetionPoint=AnalyticGeometryUtil.linesIntersection(line1,line2);
		 
		System.out.println(intercetionPoint);
		
	}
	
	public void testPerpendicular(){
		Point point1=new Point();
		point1.setX(0);
		point1.setY(10);
		
		Point point2=new Point();
		point2.setX(10);
		point2.setY(-30);
		Line line1=AnalyticGeometryUtil.lineTwoPoints(point1,point2);
		Point point3=new Point();
		point3.setX(0);
		point3.setY(-20);
		// line1 is y = 10 - 4x, so its perpendicular through (0,-20) is y = x/4 - 20.
		Line perpendicular=AnalyticGeometryUtil.perpendicular(line1,point3);
		System.out.println(perpendicular);
		
		Point point4=new Point();
		point4.setX(0);
		point4.setY(0);
		Line line2=AnalyticGeometryUtil.lineTwoPoints(point1,point4);
		
		// line2 is the y axis x = 0, so the printed intersection is (0,-20), which is point3
		// itself.
		Point intercetionPoint=AnalyticGeometryUtil.linesIntersection(perpendicular,line2);
		System.out.println(intercetionPoint);
	}
	
	public void testAngleTwoVectors(){
		Vector vectorA=new Vector();
		vectorA.setX(0);
		vectorA.setY(10);
		
		Vector vectorB=new Vector();
		vectorB.setX(0);
		vectorB.setY(30);
		// Both vectors point along +y, so the angle is 0 and the first line prints 0.0 degrees;
		// arcLength(50, PI/2) prints about 78.54.
		double angleTwoVectors=AnalyticGeometryUtil.angleTwoVectors(vectorA, vectorB);
		System.out.println(angleTwoVectors/2/Math.PI*360);
		System.out.println(AnalyticGeometryUtil.arcLength(50, Math.PI/2));
		
		
	}
	
	
}
