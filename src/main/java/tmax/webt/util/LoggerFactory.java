/*
 * Empty interface: it declares no methods, so implementing it imposes nothing.
 */
package tmax.webt.util;

public interface LoggerFactory
{
}
