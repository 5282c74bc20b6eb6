/*
 * STAND-IN (stubs/logger): the start command. It runs the app in Robolectric as a phone would: the
 * application, then the launcher, with Bluetooth LE present and on, the manifest's permissions granted
 * and the simulated logger in range; then it prints the screen in front. Not one of the default tests:
 * run it with  mvn -B test -Dtest=AppStart
 */
package app.cytelin.com.bluedanble.simulated;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Phone phone = new Phone().start().run(4000);
        System.out.println(phone.screen());
    }
}
