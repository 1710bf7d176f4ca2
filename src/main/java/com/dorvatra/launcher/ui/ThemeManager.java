/*
 * Treats every regular file in the user's themes folder that ImageIO has a reader for as a
 * background theme. listThemes offers the sorted file names, load decodes a chosen name to an
 * image, and paintCover draws that image over a panel. Every path is resolved through themesDir,
 * which reads user.home on each call, so a changed property takes effect on the next call.
 */
package com.dorvatra.launcher.ui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

/**
 * 图片主题：~/.dorvatra/themes/ 下每张 ImageIO 能读的图片即一个主题，按文件名选用。
 */
final class ThemeManager {

    private ThemeManager() {}

    /** 主题文件夹 {@code <user.home>/.dorvatra/themes}。 */
    static Path themesDir() {
        return Path.of(System.getProperty("user.home"), ".dorvatra", "themes");
    }

    /** 文件夹里能读成图片的文件名（含扩展名），排序；文件夹不存在时为空。 */
    static List<String> listThemes() {
        Path dir = themesDir();
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            // Files.list does not recurse, so images in subfolders are never offered.
            return files.filter(Files::isRegularFile)
                    .filter(ThemeManager::isImage)
                    .map(f -> f.getFileName().toString())
                    .sorted()
                    .toList();
        } catch (IOException e) {
            // A failure while listing is swallowed and reads as "no themes", so callers never see
            // an exception from here.
            return List.of();
        }
    }

    /** "" 表示无主题；文件缺失或不是图片时也返回 null。 */
    static BufferedImage load(String name) {
        if (name == null || name.isEmpty()) return null;
        Path f = themesDir().resolve(name);
        if (!Files.isRegularFile(f)) return null;
        try {
            // ImageIO.read gives null when no reader accepts the file, which is how a non-image
            // ends up as null too.
            return ImageIO.read(f.toFile());
        } catch (IOException e) {
            return null;
        }
    }

    /** 等比缩放铺满 w×h，居中，超出部分裁掉。 */
    static void paintCover(Graphics2D g, BufferedImage img, int w, int h) {
        // The larger of the two ratios makes the image cover both sides. For a 40×10 image in
        // 30×90, scale = max(0.75, 9) = 9, giving 360×90 drawn at x = (30−360)/2 = −165, so the
        // sides are cropped.
        double scale = Math.max((double) w / img.getWidth(), (double) h / img.getHeight());
        // Rounding up keeps the drawn size at least w×h, so no edge strip is left unpainted by
        // truncation.
        int dw = (int) Math.ceil(img.getWidth() * scale);
        int dh = (int) Math.ceil(img.getHeight() * scale);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, (w - dw) / 2, (h - dh) / 2, dw, dh, null);
    }

    /** 只看文件头是否有 ImageIO 能用的解码器，不解码整张图（设置页每次打开都会列一遍）。 */
    private static boolean isImage(Path f) {
        try (ImageInputStream in = ImageIO.createImageInputStream(f.toFile())) {
            // createImageInputStream may return null when no stream provider fits the file, hence
            // the null check before asking for readers.
            return in != null && ImageIO.getImageReaders(in).hasNext();
        } catch (IOException e) {
            return false;
        }
    }
}
