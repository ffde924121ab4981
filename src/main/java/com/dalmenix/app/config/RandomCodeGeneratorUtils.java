package com.dalmenix.app.config;

import com.dalmenix.app.net.FileExtension;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Codes the backend asks for on requests made without an account.
 */
public class RandomCodeGeneratorUtils {

    /**
     * A new random code for a file of the given content type: 32 hex digits, followed by the
     * file kind's extension when the content type is one of FileExtension's, e.g. "9f0c...e1.mp4".
     */
    public static String generateCode(String contentType) {
        String code = UUID.randomUUID().toString().replace("-", "");
        for (FileExtension extension : FileExtension.values()) {
            if (extension.getContentType().equals(contentType)) {
                return code + extension.getExtension();
            }
        }
        return code;
    }

    /**
     * The code of an SMS: the SHA-1 of number + ":" + text (UTF-8) as 40 lowercase hex digits,
     * so the same message to the same number always has the same code.
     */
    public static String generateSmsCode(String number, String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest((number + ":" + text).getBytes(Charset.forName("UTF-8")));
            StringBuilder code = new StringBuilder();
            for (byte b : digest) {
                code.append(String.format("%02x", b & 0xff));
            }
            return code.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
