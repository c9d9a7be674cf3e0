package pt.taltero.lib.util;

public class UtilNumber {
	/**
	 * Round a value to n number of decimals.
	 */
	public static float round(float value, int numberOfDecimals){
		int roundAid = (int) Math.pow(10, numberOfDecimals);
		
		// Example: value 3.14159 with 2 decimals gives roundAid 100, round(314.159) = 314, then
		// 3.14. The multiply can overflow for large values or many decimals.
		return ((float) (Math.round(roundAid * value))) / roundAid;
	}
}
