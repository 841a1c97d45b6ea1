package net.fenmeno.snippets;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Backup encryption: PBKDF2 key derivation + AES-GCM. Format (everything after is ciphertext):
 *   magic "SNV1" (4 bytes, also the GCM AAD), salt (16), nonce (12), ciphertext+tag
 * A wrong password and any tampering (including in the header) fail authentication
 * rather than producing garbage.
 */
public final class Crypto {

    private Crypto() {}

    static final byte[] MAGIC = "SNV1".getBytes(StandardCharsets.US_ASCII);
    /**
     * The iteration count is not stored in the blob, so changing it makes every existing backup
     * unreadable.
     */
    static final int ROUNDS = 210_000;

    static SecretKey derive(char[] password, byte[] salt) throws Exception {
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] key = f.generateSecret(new PBEKeySpec(password, salt, ROUNDS, 256)).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    /** Encrypt the plaintext (the backup JSON) under the password. */
    public static byte[] seal(String plaintext, char[] password) throws Exception {
        SecureRandom rnd = new SecureRandom();
        // A fresh salt gives a fresh key per backup, and the random nonce is never reused under
        // that key.
        byte[] salt = new byte[16], nonce = new byte[12];
        rnd.nextBytes(salt);
        rnd.nextBytes(nonce);

        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, derive(password, salt), new GCMParameterSpec(128, nonce));
        c.updateAAD(MAGIC);
        byte[] ct = c.doFinal(plaintext.getBytes(StandardCharsets.UTF_8)); // ciphertext + GCM tag

        // Layout: 4 + 16 + 12 + ciphertext, and the ciphertext includes the 16-byte tag.
        ByteBuffer out = ByteBuffer.allocate(MAGIC.length + salt.length + nonce.length + ct.length);
        out.put(MAGIC).put(salt).put(nonce).put(ct);
        return out.array();
    }

    /** Decrypt; throws on a wrong password or corrupted/tampered data. */
    public static String open(byte[] blob, char[] password) throws Exception {
        // head is 32 bytes. Even an empty plaintext leaves a 16-byte tag, so anything shorter than
        // 48 bytes is rejected.
        int head = MAGIC.length + 16 + 12;
        if (blob.length < head + 16) throw new IllegalArgumentException("Not a Snippet Vault backup");
        for (int i = 0; i < MAGIC.length; i++)
            if (blob[i] != MAGIC[i]) throw new IllegalArgumentException("Not a Snippet Vault backup");

        // These offsets assume a 4-byte magic, a 16-byte salt and a 12-byte nonce, matching seal.
        byte[] salt = Arrays.copyOfRange(blob, MAGIC.length, 20);
        byte[] nonce = Arrays.copyOfRange(blob, 20, head);

        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, derive(password, salt), new GCMParameterSpec(128, nonce));
        c.updateAAD(MAGIC);
        // doFinal throws on a wrong password or any changed byte, including the header bound as
        // AAD.
        byte[] pt = c.doFinal(blob, head, blob.length - head);
        return new String(pt, StandardCharsets.UTF_8);
    }
}
