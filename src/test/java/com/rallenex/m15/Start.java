/*
 * Types the text given by the text system property (default "Hi there.") on M15's keyboard through
 * Host. It then prints the field and checks that the field holds exactly that text.
 */
package com.rallenex.m15;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: M15 runs under Robolectric as Android would run it, types the text given with
 * -Dtext by touching the keyboard view, and prints what the field then holds.
 * mvn -B -q test -Dtest=Start -Dtext="Hello, world."
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        String text = System.getProperty("text", "Hi there.");
        Host host = new Host();
        // Capitals are typed with a shift tap each, and every other character needs a key on the
        // qwerty keyboard.
        host.type(text);
        System.out.println(host.field.getText());
        assertEquals(text, host.field.getText().toString());
    }
}
