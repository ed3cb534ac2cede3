/*
 * Holds one Otto bus for the whole process, created when the class loads.
 */
package nz.co.cyvirix.plate.event;

import com.squareup.otto.Bus;

public class SharedBus {

    private SharedBus() { }

    private static Bus mInstance = new Bus();

    public static Bus getInstance() {
        return mInstance;
    }
}
