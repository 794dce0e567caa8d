package com.welmelio.routematch;

/**
 * Route data used for route matching.
 */
public interface RouteData
{

	/**
	 * @return number of valid points in route.
	 */
	int getPointCount();

	/**
	 * @param point the point to read.
	 * @return the lat of the point.
	 */
	int getLat(int point);

	/**
	 * @param point the point to read.
	 * @return the lon of the point.
	 */
	int getLon(int point);

	/**
	 * @param point the point to check for being new lap before.
	 * @return boolean is this point is the start of a LAP.
	 */
	boolean isNewLap(int point);


	/**
	 * @param point the point to check.
	 * @return int distance since last point.
	 */
	int getDistanceFromPrevious(int point);

	/**
	 * @param point the point to check.
	 * @return int time since last point
	 */
	int getTimeFromPrevious(int point);

	/**
	 *
	 * @param first point we to base distance from. normally lesser.
	 * @param last point we want the distance to.
	 * @return int distance between the 2 point.
	 */
	int getDistanceBetween(int first, int last);

	/**
	 *
	 * @return int the total distance for this data
	 */
	int getTotalDistance();

	/**
	 *
	 * @return int the total time for this data
	 */
	int getTotalTime();
}
