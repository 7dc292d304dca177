// Stand-in for the native library "SelmeVanModel" behind SelmeVanModelInterface (licence and model
// keys; the library is not available and its System.loadLibrary can't load here). A Robolectric
// shadow, named in robolectric.properties: the static initializer does nothing, loadAIModel /
// releaseAIModel are this stand-in's own reversible encoding, and checkLicense always refuses.
package com.seldeto.face;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;

@Implements(SelmeVanModelInterface.class)
public class ShadowSelmeVanModelInterface {
    private static final String PREFIX = "sv1:";

    /** Skips System.loadLibrary("SelmeVanModel"). */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /** "sv1:" + hex of the UTF-8 bytes, each XOR 0x5A. */
    @Implementation
    public static String loadAIModel(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(PREFIX);
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            sb.append(String.format("%02x", (b ^ 0x5A) & 0xff));
        }
        return sb.toString();
    }

    /** Reverses loadAIModel; a value without the prefix comes back unchanged. */
    @Implementation
    public static String releaseAIModel(String value) {
        if (value == null || !value.startsWith(PREFIX)) {
            return value;
        }
        byte[] bytes = new byte[(value.length() - PREFIX.length()) / 2];
        for (int i = 0; i < bytes.length; i++) {
            int at = PREFIX.length() + 2 * i;
            bytes[i] = (byte) (Integer.parseInt(value.substring(at, at + 2), 16) ^ 0x5A);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** No licence is accepted here. */
    @Implementation
    public static String checkLicense(String licenseKey) {
        return "refused";
    }
}
