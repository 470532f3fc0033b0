/*
 * Outcome reported with each renderer status; non-Success values trigger error events.
 */
package app.remote;

public enum PlayResult
{
	Success,
	Error,
	Error_LimitationOfRender
}
