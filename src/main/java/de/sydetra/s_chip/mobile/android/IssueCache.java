package de.sydetra.s_chip.mobile.android;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The issue report kept in the app's file "issueCache" until ProcessorIssues has uploaded it.
 */
final class IssueCache {
    static final String FILE_NAME = "issueCache";

    private IssueCache() {
    }

    /**
     * The file's text (UTF-8), or null when there is none or it cannot be read.
     */
    static String read(Context context) {
        try (FileInputStream in = context.openFileInput(FILE_NAME)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
