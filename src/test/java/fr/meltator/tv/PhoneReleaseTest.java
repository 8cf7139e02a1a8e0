/*
 * Checks that PhoneRelease.parse accepts a count equal to its maximum and throws
 * IllegalArgumentException for a larger one.
 */
package fr.meltator.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class PhoneReleaseTest {
    @Test public void aCountIsParsedUpToTheGivenMaximumAndRefusedAboveIt() {
        assertEquals(12, PhoneRelease.parse("12", 12));
        assertThrows(IllegalArgumentException.class, () -> PhoneRelease.parse("123456789", 12));
    }
}
