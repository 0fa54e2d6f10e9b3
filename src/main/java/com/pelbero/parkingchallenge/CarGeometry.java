/*
 * Computes, from a car description given as a JSON string, the inner radius the car sweeps when
 * turning at its minimum turning circle, and returns a JSON string with derived measures and
 * outline polygons for drawing. computeTurningCircle first writes derived lengths into the parsed
 * input. It then asks classifyContact which front contour point (curve apex, side start or front
 * start) lies on the outer circle, using the fits* checks in a fixed order, and derives
 * minRotRadius from that point's case. fillPathPoints then adds the body outline and two mirror
 * shapes. Failures come back as the plain strings "invalidTurningCircle" or "jsonError" instead of
 * JSON.
 */
package com.pelbero.parkingchallenge;

import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarGeometry{
    /**
     * Returns the JSON text on success. Any JSONException, such as a missing key or a non-numeric
     * value, is printed and turns into "jsonError". The level argument only feeds rotRadius, as
     * level plus one.
     */
    public static String computeTurningCircle(String oCar, double distanceSize, int level) {
        try{
            JSONObject eCar = new JSONObject(oCar);
            JSONObject resp = new JSONObject();

            // Derived metrics go into the parsed input as well, because the contact checks and the
            // radius formulas below read backWheelToCarFront from eCar; the second call copies the
            // same values into the response.
            fillBaseMetrics(eCar, eCar);
            fillBaseMetrics(eCar, resp);

            // Half of minTurningCircle, used as the outer radius R; the negated test below rejects
            // NaN as well as zero or negative values.
            double turningRadius = eCar.getDouble("minTurningCircle")/2.0;

            if (!(turningRadius > 0.0)) return "invalidTurningCircle";

            double minRotRadius;
            JSONObject frontCurve = eCar.getJSONObject("frontCurve");

            // NONE means no candidate point can sit on the outer circle with the rest of the front
            // inside it.
            ContactSide contactSide = classifyContact(eCar, turningRadius);

            if (contactSide == ContactSide.NONE) return "invalidTurningCircle";

            // In each case the chosen point lies on the circle of radius R around the turning
            // centre, so its lateral distance from the centre is sqrt(R² − d²), where d is its
            // distance ahead of the rear wheels. Subtracting the width, and adding back the
            // point's inset from the side, gives the inner side's distance. The classification
            // ensures R > d for the chosen point, so the root is real.
            if (contactSide == ContactSide.SIDE){
                minRotRadius = sqrt(
                        pow(turningRadius, 2) -
                        pow(eCar.getDouble("backWheelToCarFront") - frontCurve.getDouble("startToTop"), 2)) -
                        eCar.getDouble("width");

            } else if (contactSide == ContactSide.FRONT){
                // Example: R = 5, backWheelToCarFront = 4, width = 2 and startToSide = 0.2 give
                // sqrt(25 − 16) − 2 + 0.2 = 1.2.
                minRotRadius = sqrt(
                        pow(turningRadius, 2) -
                        pow(eCar.getDouble("backWheelToCarFront"), 2)) -
                        eCar.getDouble("width") + frontCurve.getDouble("startToSide");
            } else /*APEX*/{
                minRotRadius = sqrt(
                        pow(turningRadius, 2) -
                        pow(eCar.getDouble("backWheelToCarFront") - frontCurve.getDouble("apexToTop"), 2)) -
                        eCar.getDouble("width") + frontCurve.getDouble("apexToSide");
            }

            resp.put("minRotRadius", minRotRadius);

            // A negative value means the width does not fit inside the circle; minRotRadius is
            // already stored, but that response is discarded.
            if (minRotRadius < 0.0) return "invalidTurningCircle";

            resp.put("speed", 0);
            resp.put("moveInterval", null);
            resp.put("rotRadius", level+1);

            fillPathPoints(eCar, resp, distanceSize);

            return resp.toString();
        } catch (JSONException ex){
            ex.printStackTrace();
        }
        return "jsonError";
    }

    /**
     * Which point of the front contour touches the outer turning circle, or NONE when none of the
     * three fits.
     */
    private enum ContactSide{NONE, SIDE, APEX, FRONT}

    /**
     * Reads raw measurements from eCar and writes three derived ones into xCar, which may be eCar
     * itself. Example: widthWithMirrors 2.0 and width 1.8 give mirrorSize 0.1, the mirror's reach
     * on each side.
     */
    private static void fillBaseMetrics(JSONObject eCar, JSONObject xCar) throws JSONException {
        double backWheelToCarFront = eCar.getDouble("wheelBase") + eCar.getDouble("frontToWheel");
        xCar.put("backWheelToCarFront", backWheelToCarFront);
        // The overhang behind the rear wheels: the length minus the wheel base minus the front
        // overhang.
        double backToWheel = eCar.getDouble("length") - eCar.getDouble("wheelBase") - eCar.getDouble("frontToWheel");
        xCar.put("backToWheel", backToWheel);
        double mirrorSize = (eCar.getDouble("widthWithMirrors") - eCar.getDouble("width")) / 2f;
        xCar.put("mirrorSize", mirrorSize);
    }

    /**
     * Coordinates run x along the car from the back (0) to the front (length) and y across it from
     * 0 to width. mirrorSize must already be in eCar, so fillBaseMetrics(eCar, eCar) has to run
     * first.
     */
    private static void fillPathPoints(JSONObject eCar, JSONObject xCar, double distanceSize) throws JSONException{
        JSONArray mainPoints = new JSONArray();
        JSONArray mirror1Points = new JSONArray();
        JSONArray mirror2Points = new JSONArray();

        JSONObject backCurve = eCar.getJSONObject("backCurve");
        JSONObject frontCurve = eCar.getJSONObject("frontCurve");

        // Fifteen points trace the outline from the rear corner along the y = 0 side, round the
        // front corners through the curve apexes, back along the y = width side and round the
        // rear. The last point repeats the first, so the polygon is closed.
        mainPoints.put(new Point(backCurve.getDouble("startToTop"), 0.0).toJson());
        mainPoints.put(new Point(eCar.getDouble("length") - frontCurve.getDouble("startToTop"), 0.0).toJson());
        mainPoints.put(new Point(eCar.getDouble("length") - frontCurve.getDouble("apexToTop"), frontCurve.getDouble("apexToSide")).toJson());
        mainPoints.put(new Point(eCar.getDouble("length"), frontCurve.getDouble("startToSide")).toJson());
        mainPoints.put(new Point(eCar.getDouble("length"), eCar.getDouble("width")/2.0).toJson());
        mainPoints.put(new Point(eCar.getDouble("length"), eCar.getDouble("width") - frontCurve.getDouble("startToSide")).toJson());
        mainPoints.put(new Point(eCar.getDouble("length") - frontCurve.getDouble("apexToTop"), eCar.getDouble("width")-frontCurve.getDouble("apexToSide")).toJson());
        mainPoints.put(new Point(eCar.getDouble("length") - frontCurve.getDouble("startToTop"), eCar.getDouble("width")).toJson());
        mainPoints.put(new Point(backCurve.getDouble("startToTop"), eCar.getDouble("width")).toJson());
        mainPoints.put(new Point(backCurve.getDouble("apexToTop"), eCar.getDouble("width") - backCurve.getDouble("apexToSide")).toJson());
        mainPoints.put(new Point(0.0, eCar.getDouble("width") - backCurve.getDouble("startToSide")).toJson());
        mainPoints.put(new Point(0.0, eCar.getDouble("width")/2).toJson());
        mainPoints.put(new Point(0.0, backCurve.getDouble("startToSide")).toJson());
        mainPoints.put(new Point(backCurve.getDouble("apexToTop"), backCurve.getDouble("apexToSide")).toJson());
        mainPoints.put(new Point(backCurve.getDouble("startToTop"), 0.0).toJson());

        // Each mirror is a four-point shape on one side, spanning from two thirds of the length
        // back by 110 × distanceSize, with its outer edge shortened by square1Size at the front
        // end. Example: length 4.5 and distanceSize 0.01 give square1X 3.0, square1Size 0.35 and
        // square2X 1.9.
        double square1X = eCar.getDouble("length")* 2.0/3.0;
        double square1Size = distanceSize * 35.0;
        double square2X = square1X - distanceSize * 110.0;

        // mirror1 sticks out past y = 0 into negative y, and mirror2 past y = width.
        mirror1Points.put(new Point(square1X, 0.0).toJson());
        mirror1Points.put(new Point(square1X - square1Size, -eCar.getDouble("mirrorSize")).toJson());
        mirror1Points.put(new Point(square2X, -eCar.getDouble("mirrorSize")).toJson());
        mirror1Points.put(new Point(square2X, 0.0).toJson());

        mirror2Points.put(new Point(square1X, eCar.getDouble("width")).toJson());
        mirror2Points.put(new Point(square1X - square1Size, eCar.getDouble("width")+eCar.getDouble("mirrorSize")).toJson());
        mirror2Points.put(new Point(square2X, eCar.getDouble("width")+eCar.getDouble("mirrorSize")).toJson());
        mirror2Points.put(new Point(square2X, eCar.getDouble("width")).toJson());

        xCar.put("points", mainPoints);
        xCar.put("mirror1Points", mirror1Points);
        xCar.put("mirror2Points", mirror2Points);
    }

    /**
     * Plain coordinate pair used only to build the {x, y} objects in the point arrays.
     */
    private static class Point{
        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }

        double x;
        double y;

        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("x", x);
            o.put("y", y);
            return o;
        }
    }

    /**
     * Order matters: a car that fits more than one case gets the first, so APEX wins over SIDE and
     * SIDE wins over FRONT.
     */
    private static ContactSide classifyContact(JSONObject eCar, double turningRadius) throws JSONException{
        if (fitsApex(eCar, turningRadius)) return ContactSide.APEX;
        if (fitsSide(eCar, turningRadius)) return ContactSide.SIDE;
        if (fitsFront(eCar, turningRadius)) return ContactSide.FRONT;

        return ContactSide.NONE;
    }

    /**
     * Assumes the side start point, backWheelToCarFront − startToTop ahead of the rear wheels,
     * lies on the outer circle. Its lateral offset must exceed the width, and the apex and front
     * start points must stay within the radius wherever their offsets are not negative. A NaN
     * root, which comes from R being smaller than that distance, fails the > 0 test and returns
     * false.
     */
    private static boolean fitsSide(JSONObject eCar, double turningRadius) throws JSONException {
        JSONObject frontCurve = eCar.getJSONObject("frontCurve");

        double widthSquareSqrt = sqrt(
                pow(turningRadius, 2) -
                        pow(eCar.getDouble("backWheelToCarFront") - frontCurve.getDouble("startToTop"), 2));

        if ((widthSquareSqrt > 0)){
            if (widthSquareSqrt > eCar.getDouble("width")){
                double apexToX = widthSquareSqrt - frontCurve.getDouble("apexToSide");
                // When the apex's lateral offset comes out negative, its distance check is
                // skipped.
                if (!(apexToX < 0)){
                    double apexToY = eCar.getDouble("backWheelToCarFront") - frontCurve.getDouble("apexToTop");
                    if (!(sqrt(pow(apexToX, 2) + pow(apexToY, 2)) <= turningRadius)) return false;
                }

                double startToX = widthSquareSqrt - frontCurve.getDouble("startToSide");
                if (!(startToX < 0)){
                    if (!(sqrt(pow(startToX, 2) + pow(eCar.getDouble("backWheelToCarFront"), 2)) <= turningRadius)) return false;
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Assumes the front curve apex lies on the circle. sideSquareX places the body's outer side at
     * the apex's lateral offset plus apexToSide. The side start and front start points must then
     * both be no farther than the radius from the centre.
     */
    private static boolean fitsApex(JSONObject eCar, double turningRadius) throws JSONException {
        JSONObject frontCurve = eCar.getJSONObject("frontCurve");

        double sideSquareSqrt = sqrt(
                pow(turningRadius, 2) -
                        pow(eCar.getDouble("backWheelToCarFront") - frontCurve.getDouble("apexToTop"), 2));

        if ((!(sideSquareSqrt > 0))) return false;

        double sideSquareX = sideSquareSqrt + frontCurve.getDouble("apexToSide");

        if (!(sqrt(
                pow(sideSquareX, 2) +
                        pow(eCar.getDouble("backWheelToCarFront") - frontCurve.getDouble("startToTop"), 2)
        ) <= turningRadius)) return false;

        if (!(sqrt(
                pow(sideSquareX - frontCurve.getDouble("startToSide"), 2) +
                        pow(eCar.getDouble("backWheelToCarFront"), 2)
        ) <= turningRadius)) return false;

        return true;
    }

    /**
     * Assumes the front start point, backWheelToCarFront ahead, lies on the circle. The side start
     * is checked only when the outer side's offset heightSquareX is at least the width, and the
     * apex only when its own offset is not negative.
     */
    private static boolean fitsFront(JSONObject eCar, double turningRadius) throws JSONException {
        JSONObject frontCurve = eCar.getJSONObject("frontCurve");

        double heightSquareSqrt = sqrt(
                pow(turningRadius, 2) -
                        pow(eCar.getDouble("backWheelToCarFront"), 2));

        if ((!(heightSquareSqrt > 0))) return false;

        double heightSquareX = heightSquareSqrt + frontCurve.getDouble("startToSide");

        if (!(heightSquareX < eCar.getDouble("width"))){
            if (!(sqrt(
                    pow(heightSquareX, 2) +
                            pow(eCar.getDouble("backWheelToCarFront") - frontCurve.getDouble("startToTop"), 2)
            ) <= turningRadius)) return false;
        }

        double apexToX = heightSquareX - frontCurve.getDouble("apexToSide");
        if (!(apexToX < 0)){
            if (!(sqrt(
                    pow(apexToX , 2) +
                            pow(eCar.getDouble("backWheelToCarFront") - frontCurve.getDouble("apexToTop"), 2)
            ) <= turningRadius)) return false;
        }

        return true;
    }
}
