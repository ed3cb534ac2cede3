/*
 * Has no members, and its private constructor blocks creating instances.
 */
package nz.co.cyvirix.plate.util;

public class LoginDialogHelper {

    private LoginDialogHelper() {}

}
