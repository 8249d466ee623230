/*
 * Holds one global flag, EnableAddressBooster, which starts false.
 */
package Settings;

public class Preferences {
	public static boolean EnableAddressBooster;
}
