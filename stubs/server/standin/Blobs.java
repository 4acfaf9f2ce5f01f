// Stand-in for the district's server, the school search and Google's sign-in: for the app's tests and the start command only.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Part of the stand-in for the district's server (tests and the start command only): the files
 * the seed's URLs point at, below http://HOST/files/, made on request. img/NAME.png is a small
 * picture coloured by its name, audio/NAME.wav a short tone, pdf/NAME.pdf a one-page PDF (doc/NAME
 * the same at an address that names no file type) and web/NAME.html a plain page (web calendars,
 * cafeteria menus, links).
 */
final class Blobs {

    private Blobs() {
    }

    static StandIn.Response serve(String name, String host) {
        String base = name.replaceAll("^.*/", "").replaceAll("\\.[a-z0-9]+$", "");
        if (name.startsWith("img/") && name.endsWith(".png")) {
            return new StandIn.Response(200, "image/png", png(base));
        }
        if (name.startsWith("audio/") && name.endsWith(".wav")) {
            return new StandIn.Response(200, "audio/x-wav", wav(3, base.hashCode()));
        }
        if (name.startsWith("pdf/") && name.endsWith(".pdf")) {
            return new StandIn.Response(200, "application/pdf", pdf(base.replace('-', ' ')));
        }
        if (name.startsWith("doc/")) {
            return new StandIn.Response(200, "application/pdf", pdf(base.replace('-', ' ')));
        }
        if (name.startsWith("web/") && name.endsWith(".html")) {
            String title = base.replace('-', ' ');
            String html = "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title
                    + "</h1><p>A page of " + host + ".</p></body></html>";
            return new StandIn.Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
        return StandIn.Response.error(404, "no such file");
    }

    /** A 160x120 PNG in a colour taken from the name, with a lighter band. */
    static byte[] png(String name) {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color color = Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.5f, 0.8f);
        g.setColor(color);
        g.fillRect(0, 0, 160, 120);
        g.setColor(color.brighter());
        g.fillRect(0, 80, 160, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A mono 8 kHz 8-bit WAV of the given length: a tone whose pitch follows the seed. */
    static byte[] wav(double seconds, long seed) {
        int rate = 8000;
        int samples = (int) Math.max(rate * 0.5, rate * Math.min(seconds, 30));
        double pitch = 330 + Math.abs(seed % 7) * 55;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples);
        writeAscii(out, "RIFF");
        writeInt(out, 36 + samples);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16);
        writeShort(out, 1);
        writeShort(out, 1);
        writeInt(out, rate);
        writeInt(out, rate);
        writeShort(out, 1);
        writeShort(out, 8);
        writeAscii(out, "data");
        writeInt(out, samples);
        for (int i = 0; i < samples; i++) {
            out.write((int) (128 + 60 * Math.sin(2 * Math.PI * pitch * i / rate)));
        }
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        out.write(b, 0, b.length);
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        writeShort(out, v & 0xffff);
        writeShort(out, v >>> 16);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >>> 8) & 0xff);
    }

    /** A one-page PDF showing the title. */
    static byte[] pdf(String title) {
        String text = title.replaceAll("[()\\\\]", "");
        String content = "BT /F1 18 Tf 72 720 Td (" + text + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
