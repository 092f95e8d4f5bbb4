/*
 * Names the single kind of profile the code defines.
 */
package profile;

public enum ProfileType {
	PUBLIC_PROFILE
}
