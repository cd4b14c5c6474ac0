/*
 * RouteData subtype that adds nothing and inherits all decoding and lookup.
 */
package se.pridatra.nav.route;

public class LegacyRouteData extends RouteData {
}
