/*
 * Holds one process-wide boolean flag, which is false until some code sets it.
 */
package config;

public class AppFlags {
	public static boolean enabled;
}
