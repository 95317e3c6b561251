/*
 * Part of the server stand-in (see StubServer): it stands in for the app's own backend at
 * api.reader-app.example. Draws the covers and store pictures it serves.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** Encodes a picture in two colours (the top third, then the rest) as an RGB PNG. */
final class Png {

    static final int MAX_SIDE = 2048;

    private Png() {
    }

    /**
     * @param top    colour of the upper third, "#rrggbb"
     * @param bottom colour of the rest, "#rrggbb"
     */
    static byte[] draw(int width, int height, String top, String bottom) {
        width = Math.max(1, Math.min(MAX_SIDE, width));
        height = Math.max(1, Math.min(MAX_SIDE, height));
        byte[] topRgb = rgb(top);
        byte[] bottomRgb = rgb(bottom);
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
            byte[] row = new byte[1 + 3 * width];
            for (int y = 0; y < height; y++) {
                byte[] colour = y < height / 3 ? topRgb : bottomRgb;
                row[0] = 0;
                for (int x = 0; x < width; x++) {
                    System.arraycopy(colour, 0, row, 1 + 3 * x, 3);
                }
                deflater.write(row);
            }
            deflater.close();

            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream headerData = new DataOutputStream(header);
            headerData.writeInt(width);
            headerData.writeInt(height);
            headerData.write(new byte[] {8, 2, 0, 0, 0});

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", pixels.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    private static byte[] rgb(String colour) {
        int value = Integer.parseInt(colour.trim().substring(1), 16);
        return new byte[] {(byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }
}
