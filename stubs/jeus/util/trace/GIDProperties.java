/*
 * Stand-in for JEUS's jeus.util.trace.GIDProperties, which jeus.util.trace.GID loads by
 * name (system property gid.class): the product name and id that seed the GID.
 * PRODUCT_ID stays below 16 because GID masks the name's hash with 0xFFF0.
 */
package jeus.util.trace;

public class GIDProperties {
	public static String UNIQUE_NAME = "WebT";
	public static int PRODUCT_ID = 5;
}
