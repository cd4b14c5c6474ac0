/*
 * Unchecked exception that carries no message or fields.
 */
package prirotor;

public final class RouteRuntimeException extends RuntimeException {
}
