// Stand-in for com.ixrarel.DMDXMP, the maker's native XMP writer, which this machine lacks (a plain
// stand-in). It writes the photo-sphere XMP packet (GPano) into a JPEG's APP1 segment.
package com.ixrarel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DMDXMP {
    private static final String XMP_HEADER = "http://ns.adobe.com/xap/1.0/\0";

    /**
     * Puts an XMP packet into the JPEG at path, in place of any XMP packet it had, after its
     * APP0/APP1 segments: the picture (width x height) is the part of an equirectangular panorama
     * fovx degrees wide, centred vertically; metadata (the app's JSON) goes into dmd:Metadata.
     */
    public static void writeXMPHeader(String path, int width, int height, boolean usePanoramaViewer, int fovx, String metadata) throws IOException {
        int fullWidth = Math.max(width, Math.round(width * 360f / Math.max(1, Math.min(360, fovx))));
        int fullHeight = Math.max(height, fullWidth / 2);
        String packet = "<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>"
                + "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description rdf:about=\"\" xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\""
                + " xmlns:dmd=\"http://ns.panorama-host.example/dmd/1.0/\""
                + " GPano:UsePanoramaViewer=\"" + (usePanoramaViewer ? "True" : "False") + "\""
                + " GPano:ProjectionType=\"equirectangular\""
                + " GPano:CroppedAreaImageWidthPixels=\"" + width + "\""
                + " GPano:CroppedAreaImageHeightPixels=\"" + height + "\""
                + " GPano:FullPanoWidthPixels=\"" + fullWidth + "\""
                + " GPano:FullPanoHeightPixels=\"" + fullHeight + "\""
                + " GPano:CroppedAreaLeftPixels=\"" + (fullWidth - width) / 2 + "\""
                + " GPano:CroppedAreaTopPixels=\"" + (fullHeight - height) / 2 + "\">"
                + "<dmd:Metadata>" + (metadata == null ? "" : metadata.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                + "</dmd:Metadata></rdf:Description></rdf:RDF></x:xmpmeta><?xpacket end=\"w\"?>";
        byte[] body = (XMP_HEADER + packet).getBytes(StandardCharsets.UTF_8);
        if (body.length + 2 > 0xFFFF)
            throw new IOException("XMP packet too large: " + body.length);

        File file = new File(path);
        byte[] jpeg = Files.readAllBytes(file.toPath());
        if (jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8)
            throw new IOException("Not a JPEG: " + path);
        ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length + body.length + 4);
        out.write(jpeg, 0, 2);
        int pos = 2;
        // Keep the leading APP0 (JFIF) and APP1 (Exif) segments; drop an earlier XMP packet.
        while (pos + 4 <= jpeg.length && (jpeg[pos] & 0xFF) == 0xFF
                && ((jpeg[pos + 1] & 0xFF) == 0xE0 || (jpeg[pos + 1] & 0xFF) == 0xE1)) {
            int length = ((jpeg[pos + 2] & 0xFF) << 8) | (jpeg[pos + 3] & 0xFF);
            if (pos + 2 + length > jpeg.length)
                throw new IOException("Broken JPEG segment in " + path);
            String start = new String(jpeg, pos + 4, Math.min(XMP_HEADER.length(), length - 2), StandardCharsets.ISO_8859_1);
            if (!start.equals(XMP_HEADER))
                out.write(jpeg, pos, 2 + length);
            pos += 2 + length;
        }
        out.write(0xFF);
        out.write(0xE1);
        out.write((body.length + 2) >> 8);
        out.write((body.length + 2) & 0xFF);
        out.write(body);
        out.write(jpeg, pos, jpeg.length - pos);

        OutputStream stream = new FileOutputStream(file, false);
        try {
            out.writeTo(stream);
        } finally {
            stream.close();
        }
    }
}
