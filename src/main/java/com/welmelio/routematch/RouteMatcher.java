package com.welmelio.routematch;

/**
 * Matches the points of a route being ridden against a route to follow.
 */
public abstract class RouteMatcher
{

	/**
	 * @param route the route to match against.
	 */
	public RouteMatcher(RouteData route)
	{
	}

	/**
	 * @param route the route being ridden.
	 * @param last_index the index of its newest point.
	 * @return the new match state.
	 */
	public abstract RouteMatchState newPoint(RouteData route, int last_index);

	/**
	 * @return the index in the route to match of the last match.
	 */
	public abstract int getLastGoodIndex();

	/**
	 * @param per_location the point of the route being ridden.
	 * @param best_match the matched point of the route to match.
	 * @return the progress along the segment after best_match.
	 */
	public abstract double getProgressToNext(int per_location, int best_match);

	/**
	 * @return the index of a possible course jump, -1 if none.
	 */
	public abstract int getCourseJumpIndex();

	/**
	 * Accept the course jump as the new match position.
	 */
	public abstract void confirmCourseJump();

	/**
	 * @param per_location the point of the route being ridden.
	 * @param best_match the matched point of the route to match.
	 * @return the alignment with the segment after best_match.
	 */
	public abstract double getAlignmentToNext(int per_location, int best_match);
}
