/*
 * Checks that ShadowTopics.sha512Hex keeps leading zero digits, by comparing it with a zero-padded
 * BigInteger rendering of the same digest.
 */
package com.valnetia.sdk.aws;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class ShadowTopicsTest {

    /** The broker recomputes the password as all 128 hex digits of the SHA-512. */
    @Test
    public void aPasswordDigestWithALeadingZeroByteKeepsAll128Digits() throws Exception {
        MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
        String input = null;
        // Tries suffixes until the digest's first byte is zero, so the correct hex starts with
        // "00" and an unpadded conversion would fall short of 128 digits.
        for (long time = 0; input == null; time++) {
            String candidate = "user" + time + "pk_test";
            if (sha512.digest(candidate.getBytes(StandardCharsets.UTF_8))[0] == 0) {
                input = candidate;
            }
        }

        String hex = ShadowTopics.sha512Hex(input);

        assertEquals(String.format("%0128x", new BigInteger(1, sha512.digest(input.getBytes(StandardCharsets.UTF_8)))), hex);
    }
}
