/*
 * Immutable event carrying the new login state, posted on the shared bus.
 */
package nz.co.cyvirix.plate.event;

public class UserLoginStateChangedEvent {

    private boolean mLoggedIn;

    public UserLoginStateChangedEvent(boolean loggedIn) {
        mLoggedIn = loggedIn;
    }

    public boolean isLoggedIn() {
        return mLoggedIn;
    }
}
