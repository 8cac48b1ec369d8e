/*
 * Checks Geometry2D's intersection, containment and distance helpers on small hand-worked
 * coordinates. The checks pin down the touching cases: touching segments and tangent
 * segment–circle contacts count, while tangent circles and collinear overlaps do not. Box and
 * triangle containment leave edges out, but pointInBox keeps them. One shared instance serves all
 * three tests.
 */
package jp.obdeTia;

import static org.junit.Assert.*;

import org.junit.Test;

public class Geometry2DTest {
    private final Geometry2D g = new Geometry2D();

    @Test
    public void segmentsCountWhenCrossingOrTouchingButNotWhenCollinear() {
        assertTrue(g.segmentsIntersect(0, 0, 10, 10, 0, 10, 10, 0));
        assertTrue(g.segmentsIntersect(0, 0, 10, 0, 5, 0, 5, 5));
        // (0,0)-(5,0) and (5,0)-(5,5) share only the endpoint (5,0), and that still counts as an
        // intersection.
        assertTrue(g.segmentsIntersect(0, 0, 5, 0, 5, 0, 5, 5));
        assertFalse(g.segmentsIntersect(0, 0, 10, 0, 5, 0.5f, 5, 5));
        // Both segments lie on the x axis and overlap from 5 to 10, yet collinear segments are
        // reported as not intersecting.
        assertFalse(g.segmentsIntersect(0, 0, 10, 0, 5, 0, 15, 0));
        assertTrue(g.boundsOverlap(0, 0, 2, 2, 2, 2, 4, 4));
        // The first box is given with its corners reversed (2,2 then 0,0), so it spans x 0..2; the
        // second box starts at x 3.
        assertFalse(g.boundsOverlap(2, 2, 0, 0, 3, 0, 4, 1));
    }

    @Test
    public void circleTestsCountTangentSegmentsButNotTangentCircles() {
        assertTrue(g.segmentIntersectsCircle(0, 0, 10, 0, 5, 3, 3));
        assertFalse(g.segmentIntersectsCircle(0, 0, 10, 0, 5, 3, 2.9f));
        assertTrue(g.segmentIntersectsCircle(0, 0, 10, 0, 13, 0, 3));
        // The segment's nearest point to (12,2) is its end (10,0), at sqrt(8) ≈ 2.83, which is
        // beyond the radius 2.
        assertFalse(g.segmentIntersectsCircle(0, 0, 10, 0, 12, 2, 2));
        assertTrue(g.triangleIntersectsCircle(0, 0, 10, 0, 0, 10, 2, 2, 0.5f));
        assertTrue(g.triangleIntersectsCircle(0, 0, 10, 0, 0, 10, -1, 5, 1));
        assertFalse(g.triangleIntersectsCircle(0, 0, 10, 0, 0, 10, -2, 5, 1));
        // Centers 5 apart with radii 3 and 2 only touch, which circlesOverlap does not count; at
        // 4.9 apart they overlap.
        assertFalse(g.circlesOverlap(0, 0, 3, 5, 0, 2));
        assertTrue(g.circlesOverlap(0, 0, 3, 4.9f, 0, 2));

        AppContext.Point[] p = new AppContext.Point[2];
        // Equal radii 5 with centers 8 apart put the chord at x = 4, with half-length sqrt(25 -
        // 16) = 3, giving (4, 3) and (4, -3).
        g.circleIntersections(p, 0, 0, 5, 8, 0, 5);
        assertPoint(4, 3, p[0]);
        assertPoint(4, -3, p[1]);
        // For the tangent pair, both output slots get the single touching point (3,0).
        g.circleIntersections(p, 0, 0, 3, 5, 0, 2);
        assertPoint(3, 0, p[0]);
        assertPoint(3, 0, p[1]);
    }

    @Test
    public void pointTestsLeaveEdgesOutOfBoxesAndTrianglesButInRanges() {
        // (10,3) lies past the end (4,0), yet the distance is 3, so the measure is to the infinite
        // line, not to the segment.
        assertEquals(3, g.pointLineDistance(0, 0, 4, 0, 10, 3), 1e-5);
        // |3·(-3) - 4·4| / 5 = 25 / 5 = 5.
        assertEquals(5, g.pointLineDistance(0, 0, 3, 4, 4, -3), 1e-5);
        assertEquals(1, g.orientation(0, 0, 10, 0, 5, 5));
        assertEquals(-1, g.orientation(0, 0, 10, 0, 5, -5));
        assertEquals(0, g.orientation(0, 0, 10, 0, 20, 0));
        assertTrue(g.containsPoint(5, 5, 0, 0, 10, 10));
        assertFalse(g.containsPoint(0, 5, 0, 0, 10, 10));
        assertFalse(g.containsPoint(5, 10, 0, 0, 10, 10));
        assertTrue(g.pointInBox(5, 5, 10, 10, 0, 0));
        assertTrue(g.pointInBox(10, 5, 0, 0, 10, 10));
        assertFalse(g.pointInBox(10.5f, 5, 0, 0, 10, 10));
        assertTrue(g.triangleContainsPoint(0, 0, 10, 0, 0, 10, 2, 2));
        // (5,5) lies on the edge x + y = 10, and that counts as outside.
        assertFalse(g.triangleContainsPoint(0, 0, 10, 0, 0, 10, 5, 5));
        assertFalse(g.triangleContainsPoint(0, 0, 10, 0, 0, 10, 6, 6));
    }

    private static void assertPoint(float x, float y, AppContext.Point p) {
        assertEquals(x, p.x, 1e-4);
        assertEquals(y, p.y, 1e-4);
    }
}
