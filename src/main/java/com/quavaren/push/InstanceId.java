package com.quavaren.push;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Per-install device id: a random UUID written once to the app's private files and read back on
 * every later start.
 */
class InstanceId {
    private static final String FILE_NAME = "com.quavaren.push.INSTANCE_ID";

    static synchronized String get(Context context) throws IOException {
        File file = new File(context.getFilesDir(), FILE_NAME);
        if (!file.exists()) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
