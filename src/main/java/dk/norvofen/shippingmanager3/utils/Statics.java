package dk.norvofen.shippingmanager3.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Statics {

    /**
     * The token sent beside the user id: the SHA-256 digest of the id, in hex.
     */
    public static String getToken(String userid) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(userid.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
