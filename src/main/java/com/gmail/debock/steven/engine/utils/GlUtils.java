package com.gmail.debock.steven.engine.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public final class GlUtils {
    private GlUtils() {
    }

    /** Unpacks an ARGB colour into {r, g, b, a}, each from 0 to 1. */
    public static float[] toRgba(int color) {
        return new float[] {
                ((color >> 16) & 0xFF) / 255f,
                ((color >> 8) & 0xFF) / 255f,
                (color & 0xFF) / 255f,
                ((color >>> 24) & 0xFF) / 255f};
    }

    /** The text of an asset, such as a shader source. */
    public static String readAsset(Context context, String path, Charset charset) {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return new String(out.toByteArray(), charset);
        } catch (IOException e) {
            throw new RuntimeException("Cannot read asset " + path, e);
        }
    }

    /**
     * For x from -0.5 to 0.5: the amplitude at x = 0, falling to 0 at both ends, as
     * amplitude * (1 - |2x|^exponent).
     */
    public static float evaluateCurve(float amplitude, float exponent, float x) {
        return amplitude * (1 - (float) Math.pow(Math.abs(2 * x), exponent));
    }
}
