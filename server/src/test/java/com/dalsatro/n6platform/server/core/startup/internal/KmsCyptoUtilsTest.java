package com.dalsatro.n6platform.server.core.startup.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class KmsCyptoUtilsTest {

    private final KmsCyptoUtils kms = new KmsCyptoUtils("arn:aws:kms:us-east-1:111122223333:key/test", "access", "secret", "us-east-1");

    @Test
    void onlyLongBase64IsCipherText() {
        String base64 = Base64.getEncoder().encodeToString(new byte[48]);
        assertTrue(KmsCyptoUtils.notCipherText(base64.substring(0, 60)));
        assertTrue(KmsCyptoUtils.notCipherText("not base64 at all, but long enough to count as cipher text if it were"));
        assertFalse(KmsCyptoUtils.notCipherText(base64));
    }

    @Test
    void plainPrivateKeyPassesThroughAndBadCipherTextFailsUnchecked() {
        byte[] pem = "-----BEGIN PRIVATE KEY-----\nMIIB\n-----END PRIVATE KEY-----\n".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(pem, kms.decrypt(pem));

        byte[] notAMessage = new byte[80];
        notAMessage[0] = 1;
        assertThrows(RuntimeException.class, () -> kms.decrypt(Base64.getEncoder().encodeToString(notAMessage)));
    }
}
