package com.welmelio.routematch;

/**
 * State of following a route, as returned by RouteMatcher.newPoint.
 */
public enum RouteMatchState
{
	UNKNOWN,
	OFF_COURSE,
	MATCH,
	COURSE_JUMP
}
