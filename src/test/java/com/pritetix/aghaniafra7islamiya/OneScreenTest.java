/*
 * Holds one AudioScreenTest for the named screen, and JUnit runs its serve before each test and
 * its stop after, so every test runs between the two.
 */
package com.pritetix.aghaniafra7islamiya;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the tests of one screen's own rules: they run through the shared audio screen steps.
 */
abstract class OneScreenTest {
    final AudioScreenTest screen;

    OneScreenTest(String name) {
        screen = new AudioScreenTest(name);
    }

    @Before
    public void serve() throws Exception {
        screen.serve();
    }

    @After
    public void stop() throws Exception {
        screen.stop();
    }
}
