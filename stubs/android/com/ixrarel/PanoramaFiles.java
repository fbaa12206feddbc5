// Part of the plain stand-in for the maker's native panorama engine, which this machine lacks: the
// image and panorama-folder work that the engine stand-ins (pano.video, viewer, com.ixrarel,
// com.welletor.dmd_lib, com.welletor.engine) share. A panorama folder, as app.nearme.PanoInfo and
// the upload code read it, holds data.txt (one tab-separated key and value per line: first
// "parts\t<n>", then "type" sph or cyl, "fovx" in whole degrees and, for a capture or an import,
// "creation_time" in milliseconds) and the picture cut into n side-by-side strips "0000+0.jpeg",
// "0001+0.jpeg", ... (joined left to right they give the panorama back).
package com.ixrarel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PanoramaFiles {
    /** The same image address as app.nearme.Panorama's (w, h of 0 keep the full size). */
    private static final String IMAGE_URL = "https://static.panorama-host.example/php/getimage.php?epid=%s&equi=1&w=%d&h=%d";
    private static final int STRIP_WIDTH = 512;
    /** Wider images are decoded at a power-of-two fraction of their size. */
    private static final int MAX_WIDTH = 8192;

    private PanoramaFiles() {
    }

    /** One background thread per viewer: its jobs run in the order they are given. */
    public static ExecutorService worker() {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
            Thread thread = new Thread(r, "panorama-engine");
            thread.setDaemon(true);
            return thread;
        });
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /** Waits until every job given to the worker before this call has ended. */
    public static void await(ExecutorService worker) {
        try {
            worker.submit(() -> { }).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /** An image view filling the parent; a tap on it goes to tap (if any). */
    public static ImageView addImage(ViewGroup parent, ImageView.ScaleType scaleType, View.OnClickListener tap) {
        ImageView image = new ImageView(parent.getContext());
        image.setScaleType(scaleType);
        if (tap != null)
            image.setOnClickListener(tap);
        parent.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return image;
    }

    /** The panorama of a panorama folder (its strips joined), or of an image file. */
    public static Bitmap load(File source) throws IOException {
        if (!source.isDirectory())
            return decode(source);
        int count = partCount(source);
        if (count == 0)
            throw new IOException("No image parts in " + source);
        List<Bitmap> parts = new ArrayList<Bitmap>();
        for (int i = 0; i < count; i++)
            parts.add(decode(part(source, i)));
        return join(parts);
    }

    /** The images side by side, each scaled to the first one's height. */
    public static Bitmap join(List<Bitmap> parts) {
        int height = parts.get(0).getHeight(), width = 0;
        for (Bitmap part : parts)
            width += Math.max(1, part.getWidth() * height / part.getHeight());
        Bitmap joined = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int x = 0;
        for (Bitmap part : parts) {
            int w = Math.max(1, part.getWidth() * height / part.getHeight());
            int[] pixels = new int[w * height];
            Bitmap.createScaledBitmap(part, w, height, true).getPixels(pixels, 0, w, 0, 0, w, height);
            joined.setPixels(pixels, 0, w, x, 0, w, height);
            x += w;
        }
        return joined;
    }

    /** A JPEG file's picture, turned upright as its EXIF orientation tag says. */
    public static Bitmap decode(File file) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (options.outWidth / options.inSampleSize > MAX_WIDTH)
            options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null)
            throw new IOException("Not an image: " + file);
        int degrees = 0;
        switch (new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
            case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
            case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
        }
        return rotate(bitmap, degrees);
    }

    /** Turned clockwise by degrees (a multiple of 90). */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees % 360 == 0)
            return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static void writeJpeg(Bitmap bitmap, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out))
                throw new IOException("JPEG not written: " + file);
        } finally {
            out.close();
        }
    }

    /** 's' (sphere) for a 2:1 picture, 'c' (cylinder) for any other. */
    public static char typeOf(int width, int height) {
        return Math.abs(width - 2 * height) <= height / 25 ? 's' : 'c';
    }

    /** Degrees: a sphere is a full turn; a cylinder's height is taken as 60 degrees. */
    public static int fovxOf(int width, int height, char type) {
        return type == 's' ? 360 : Math.min(360, Math.round(60f * width / height));
    }

    /** The keys and values of dir/data.txt (none when it is missing). */
    public static Map<String, String> readData(File dir) throws IOException {
        Map<String, String> values = new LinkedHashMap<String, String>();
        File data = new File(dir, "data.txt");
        if (!data.exists())
            return values;
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(data), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                if (fields.length == 2)
                    values.put(fields[0], fields[1]);
            }
        } finally {
            reader.close();
        }
        return values;
    }

    /** The number ending data.txt's first line, as the upload code reads it; 0 without one. */
    static int partCount(File dir) throws IOException {
        File data = new File(dir, "data.txt");
        if (!data.exists())
            return 0;
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(data), "UTF-8"));
        try {
            String line = reader.readLine();
            Matcher matcher = Pattern.compile("[^0-9]+([0-9]+)$").matcher(line == null ? "" : line);
            return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
        } finally {
            reader.close();
        }
    }

    private static File part(File dir, int index) {
        return new File(dir, String.format(Locale.US, "00%02d+0.jpeg", index));
    }

    /** Writes dir/data.txt anew; a creationTime of 0 leaves that key out. */
    public static void writeData(File dir, int parts, char type, int fovx, long creationTime) throws IOException {
        dir.mkdirs();
        Writer writer = new OutputStreamWriter(new FileOutputStream(new File(dir, "data.txt"), false), "UTF-8");
        try {
            writer.write("parts\t" + parts + "\n");
            writer.write("type\t" + (type == 's' ? "sph" : "cyl") + "\n");
            writer.write("fovx\t" + fovx + "\n");
            if (creationTime > 0)
                writer.write("creation_time\t" + creationTime + "\n");
        } finally {
            writer.close();
        }
    }

    /** Writes the panorama into dir as a panorama folder: its strips, then data.txt. */
    public static void writeFolder(Bitmap panorama, File dir, char type, int fovx, long creationTime) throws IOException {
        dir.mkdirs();
        int width = panorama.getWidth();
        int count = Math.max(1, (width + STRIP_WIDTH - 1) / STRIP_WIDTH);
        for (int i = 0, x = 0; i < count; i++) {
            int w = i < count - 1 ? STRIP_WIDTH : width - x;
            writeJpeg(Bitmap.createBitmap(panorama, x, 0, w, panorama.getHeight()), part(dir, i));
            x += w;
        }
        writeData(dir, count, type, fovx, creationTime);
    }

    /** The online panorama id's picture, fetched once into dir/equi.jpg and kept there. */
    public static File download(String id, int width, int height, File dir) throws IOException {
        File file = new File(dir, "equi.jpg");
        if (file.length() > 0)
            return file;
        dir.mkdirs();
        URL url = new URL(String.format(Locale.US, IMAGE_URL, URLEncoder.encode(id, "UTF-8"), width, height));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            File partial = new File(dir, "equi.jpg.part");
            app.nearme.AppSettings.copyStream(partial.getPath(), connection.getInputStream());
            if (!partial.renameTo(file))
                throw new IOException("Not kept: " + file);
        } finally {
            connection.disconnect();
        }
        return file;
    }
}
