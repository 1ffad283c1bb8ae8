package br.com.calretec.heartbeat.crypto;

import android.content.Context;
import android.content.pm.PackageManager;

import br.com.calretec.heartbeat.wrapper.RootGiskWrapper;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK's cipher: AES/ECB under the SHA-256 of the key text. It is deterministic, so the same
 * text and key always give the same bytes, which HeartbeatPrefs relies on to find its keys.
 */
public class MidCrypt {
    private final Context context;

    public MidCrypt(Context context) {
        this.context = context;
    }

    public byte[] encrypt(String plain, String key) {
        return run(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8), key);
    }

    public byte[] decrypt(byte[] enc, String key) {
        return run(Cipher.DECRYPT_MODE, enc, key);
    }

    private byte[] run(int mode, byte[] data, String key) {
        try {
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(keyBytes, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when the package is installed on the device.
     */
    public boolean isFlagged(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when any of the native root checks finds root.
     */
    public boolean isCompromised() {
        RootGiskWrapper root = new RootGiskWrapper();
        return root.hasSuBinary() || root.hasRootManagementApp() || root.hasDangerousProps() || root.hasRwSystem()
                || root.hasTestKeys() || root.hasSuperUserApk() || root.hasRootCloaking();
    }
}
