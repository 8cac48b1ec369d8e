/*
 * Float 2D hit tests for segments, circles, rectangles and triangles, with no shared state. The
 * compound tests reuse the simpler ones: triangleIntersectsCircle runs segmentIntersectsCircle on
 * each edge and then triangleContainsPoint. triangleContainsPoint uses segmentsIntersect, which
 * first rejects through boundsOverlap. segmentIntersectsCircle relies on pointLineDistance and
 * orientation. circleIntersections writes two points into an array supplied by the caller.
 */
package jp.obdeTia;

public class Geometry2D
 {
  // Quick rejection: checks whether the bounding ranges of segment a-b and segment c-d overlap.
  public boolean boundsOverlap(float srcax, float srcay, float srcbx, float srcby, float srccx, float srccy, float srcdx, float srcdy)
   {
    // Whichever of a and b is larger on this axis bounds the range; c and d must both lie beyond
    // one end to reject. Touching ranges still count as overlapping.
    if(srcax >= srcbx)
     {
      if((srcax < srccx) && (srcax < srcdx))
       {
        return false;
       }
      if((srcbx > srccx) && (srcbx > srcdx))
       {
        return false;
       }
     }
    else
     {
      if((srcax > srccx) && (srcax > srcdx))
       {
        return false;
       }
      if((srcbx < srccx) && (srcbx < srcdx))
       {
        return false;
       }
     }
    if(srcay >= srcby)
     {
      if((srcay < srccy) && (srcay < srcdy))
       {
        return false;
       }
      if((srcby > srccy) && (srcby > srcdy))
       {
        return false;
       }
     }
    else
     {
      if((srcay > srccy) && (srcay > srcdy))
       {
        return false;
       }
      if((srcby < srccy) && (srcby < srcdy))
       {
        return false;
       }
     }
    return true;
   }
  public boolean circlesOverlap(float ax, float ay, float ar, float bx, float by, float br)
   {
    float dx;
    float dy;
    float dr;
    dx = (ax - bx);
    dy = (ay - by);
    dr = (ar + br);
    // Compares squared values to avoid a square root; tangent circles give false, e.g. distance 5
    // with radii 2 and 3.
    return (((dx * dx) + (dy * dy)) < (dr * dr));
   }
  // Uses the law of cosines to find the two intersection points of circle a and circle b.
  public void circleIntersections(AppContext.Point[] result, float ax, float ay, float ar, float bx, float by, float br)
   {
    float vx;
    float vy;
    float vrad_c;
    float vrad_ab;
    float vcos;
    float vtheta;
    vx = (bx - ax);
    vy = (by - ay);
    vrad_c = GameScene.sqrtF((vx * vx) + (vy * vy));
    vrad_ab = (float)(Math.atan2(vy, vx));
    // Angle at a between the centre line and each crossing point. Example: a (0,0) r5, b (6,0) r5
    // gives (36+25-25)/60=0.6, so the points are (3,4) and (3,-4). Circles that do not meet push
    // the argument outside [-1,1], and Math.acos returns NaN.
    vcos = (float)(Math.acos((((vrad_c * vrad_c) + (ar * ar)) - (br * br)) / ((vrad_c * 2.0f) * ar)));
    vtheta = (vrad_ab + vcos);
    vx = (ax + (ar * GameScene.cosF(vtheta)));
    vy = (ay + (ar * GameScene.sinF(vtheta)));
    // result needs room for at least two entries.
    result[0] = AppContext.makePoint(vx, vy);
    vtheta = (vrad_ab - vcos);
    vx = (ax + (ar * GameScene.cosF(vtheta)));
    vy = (ay + (ar * GameScene.sinF(vtheta)));
    result[1] = AppContext.makePoint(vx, vy);
   }
  public boolean segmentIntersectsCircle(float ax, float ay, float bx, float by, float cx, float cy, float cr)
   {
    float vc1;
    float vc2;
    float vdx;
    float vdy;
    vc1 = pointLineDistance(ax, ay, bx, by, cx, cy);
    // The centre is farther than the radius from the infinite line, so no part of the segment can
    // reach it.
    if(vc1 > cr)
     {
      return false;
     }
    vdx = (bx - ax);
    vdy = (by - ay);
    // Tests which side of the perpendicular lines through a and b the centre lies on. Different
    // sides mean its closest point lies on the segment.
    vc1 = orientation(ax, ay, ax + vdy, ay - vdx, cx, cy);
    vc2 = orientation(bx, by, bx + vdy, by - vdx, cx, cy);
    if(vc1 != vc2)
     {
      return true;
     }
    // Otherwise the segment hits only if an endpoint lies within the radius, boundary included.
    vc1 = (ax - cx);
    vc2 = (ay - cy);
    if(((vc1 * vc1) + (vc2 * vc2)) > (cr * cr))
     {
      vc1 = (bx - cx);
      vc2 = (by - cy);
      if(((vc1 * vc1) + (vc2 * vc2)) > (cr * cr))
       {
        return false;
       }
     }
    return true;
   }
  public boolean segmentsIntersect(float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy)
   {
    float vr;
    float vs;
    if(boundsOverlap(ax, ay, bx, by, cx, cy, dx, dy) == false)
     {
      return false;
     }
    vr = ((ax - bx) * (cy - ay)) + ((ay - by) * (ax - cx));
    vs = ((ax - bx) * (dy - ay)) + ((ay - by) * (ax - dx));
    // c and d lie strictly on the same side of line a-b.
    if((0 < vr) && (0 < vs))
     {
      return false;
     }
    if((vr < 0) && (vs < 0))
     {
      return false;
     }
    // Collinear segments are reported as not intersecting. A single zero, meaning an endpoint
    // touches, is still accepted.
    if((vr == 0) && (vs == 0))
     {
      return false;
     }
    // The same test mirrored: a and b relative to line c-d.
    vr = ((cx - dx) * (ay - cy)) + ((cy - dy) * (cx - ax));
    vs = ((cx - dx) * (by - cy)) + ((cy - dy) * (cx - bx));
    if((0 < vr) && (0 < vs))
     {
      return false;
     }
    if((vr < 0) && (vs < 0))
     {
      return false;
     }
    if((vr == 0) && (vs == 0))
     {
      return false;
     }
    return true;
   }
  public float pointLineDistance(float ax, float ay, float bx, float by, float px, float py)
   {
    float vlen;
    float v;
    vlen = ((float)Math.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay)));
    // Cross product of a-b with a-p; its absolute value over |ab| is the distance. Example:
    // a(0,0), b(4,0), p(1,3) gives 12/4=3. A zero-length segment divides by zero.
    v = ((bx - ax) * (py - ay) - (by - ay) * (px - ax));
    return ((float)Math.sqrt(v * v)) / vlen;
   }
  // Returns which side of line a1-a2 the point a3 lies on: 1, -1, or 0 when on the line.
  public int orientation(float a1x, float a1y, float a2x, float a2y, float a3x, float a3y)
   {
    float vC;
    // Example: a1(0,0), a2(1,0), a3(0,1) gives -1, so 1.
    vC =
     ((a1x - a2x) * (a3y - a1y)
       + (a1y - a2y) * (a1x - a3x));
    if(vC < 0.0f)
     {
      return 1;
     }
    if(vC > 0.0f)
     {
      return -1;
     }
    return 0;
   }
  public boolean containsPoint(float tx, float ty, float x, float y, float w, float h)
   {
    // Edges are excluded.
    return ((x < tx) && (tx < (x + w)) && (y < ty) && (ty < (y + h)));
   }
  public boolean pointInBox(float ax, float ay, float bx, float by, float cx, float cy)
   {
    // Point a must lie within the box spanned by corners b and c in any order, with edges
    // included.
    if(bx >= cx)
     {
      if((ax < cx) || (bx < ax))
       {
        return false;
       }
     }
    else
     {
      if((ax < bx) || (cx < ax))
       {
        return false;
       }
     }
    if(by >= cy)
     {
      if((ay < cy) || (by < ay))
       {
        return false;
       }
     }
    else
     {
      if((ay < by) || (cy < ay))
       {
        return false;
       }
     }
    return true;
   }
  public boolean triangleIntersectsCircle(float a1x, float a1y, float a2x, float a2y, float a3x, float a3y, float cx, float cy, float cr)
   {
    if(segmentIntersectsCircle(a1x, a1y, a2x, a2y, cx, cy, cr))
     {
      return true;
     }
    if(segmentIntersectsCircle(a1x, a1y, a3x, a3y, cx, cy, cr))
     {
      return true;
     }
    if(segmentIntersectsCircle(a3x, a3y, a2x, a2y, cx, cy, cr))
     {
      return true;
     }
    // Covers a circle lying wholly inside the triangle, which no edge touches.
    if(triangleContainsPoint(a1x, a1y, a2x, a2y, a3x, a3y, cx, cy))
     {
      return true;
     }
    return false;
   }
  // The point is inside when the segment from the centroid to it crosses no edge.
  public boolean triangleContainsPoint(float a1x, float a1y, float a2x, float a2y, float a3x, float a3y, float tx, float ty)
   {
    float vcx;
    float vcy;
    // The centroid is always strictly inside a non-degenerate triangle.
    vcx = ((a1x + a2x + a3x) / 3);
    vcy = ((a1y + a2y + a3y) / 3);
    if(segmentsIntersect(a1x, a1y, a2x, a2y, vcx, vcy, tx, ty))
     {
      return false;
     }
    if(segmentsIntersect(a2x, a2y, a3x, a3y, vcx, vcy, tx, ty))
     {
      return false;
     }
    if(segmentsIntersect(a3x, a3y, a1x, a1y, vcx, vcy, tx, ty))
     {
      return false;
     }
    return true;
   }
 }
