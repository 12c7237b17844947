package com.brilario.android.util;

import android.content.Context;

import java.io.File;

public class IOutil {

    // Shared through the FileProvider by res/xml/file_paths.xml (cache-path "temp/").
    public static File temp_dir(Context ctx) {
        File dir = new File(ctx.getCacheDir(), "temp");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }
}
