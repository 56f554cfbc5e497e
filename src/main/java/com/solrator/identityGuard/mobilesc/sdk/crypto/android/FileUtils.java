package com.solrator.identityGuard.mobilesc.sdk.crypto.android;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the SDK's files in the application's private files directory.
 */
public class FileUtils {

    public static Object readObjectFromFile(Context context, String fileName) throws FileNotFoundException, IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            return in.readObject();
        }
    }

    public static void writeObjectToFile(Context context, String fileName, Object object) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(object);
        }
    }

    public static JSONObject readOrgJSONObjectFromFile(Context context, String fileName) throws FileNotFoundException, IOException, JSONException {
        try (InputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                text.write(buffer, 0, read);
            }
            return new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    public static void writeJSONObjectToFile(Context context, String fileName, JSONObject object) throws IOException {
        writeStringToFile(context, fileName, object.toString());
    }

    public static void writeStringToFile(Context context, String fileName, String text) throws IOException {
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static boolean deleteFile(Context context, String fileName) {
        return context.deleteFile(fileName);
    }
}
