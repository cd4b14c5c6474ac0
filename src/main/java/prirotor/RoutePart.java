/*
 * Named source whose subclasses load a given route part.
 */
package prirotor;

abstract class RoutePart {
	private final String name;
    public RoutePart(String n) {
    	name=n;
    }
    final String getName() {return name;}
    abstract void load(RoutePart2 part);
}
