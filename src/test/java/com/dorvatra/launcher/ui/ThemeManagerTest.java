/*
 * Checks that paintCover fills the whole target area. It also checks that listing and loading
 * themes skip files that are not images, with user.home pointed at a temp folder.
 */
package com.dorvatra.launcher.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThemeManagerTest {

    @TempDir Path home;

    @Test
    void coversTheAreaAndSkipsWhatIsNoImage() throws Exception {
        BufferedImage wide = new BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB);
        Graphics2D wg = wide.createGraphics();
        wg.setColor(Color.RED);
        wg.fillRect(0, 0, 40, 10);
        BufferedImage area = new BufferedImage(30, 90, BufferedImage.TYPE_INT_RGB);
        // 40×10 into 30×90 scales by max(0.75, 9) = 9 to 360×90, so every target pixel must come
        // out red.
        ThemeManager.paintCover(area.createGraphics(), wide, 30, 90);
        for (int x = 0; x < 30; x++)
            for (int y = 0; y < 90; y++) assertEquals(Color.RED.getRGB(), area.getRGB(x, y), x + "," + y);

        // themesDir reads user.home on each call, so this moves the themes folder into the temp
        // dir.
        System.setProperty("user.home", home.toString());
        Path dir = Files.createDirectories(ThemeManager.themesDir());
        ImageIO.write(wide, "png", dir.resolve("b.png").toFile());
        // A .png name with text content must be dropped by content, not by extension.
        Files.writeString(dir.resolve("a.png"), "not an image");
        assertEquals(List.of("b.png"), ThemeManager.listThemes());
        assertNull(ThemeManager.load(""));
        assertNull(ThemeManager.load("missing.png"));
        // A file that exists but cannot be decoded also loads as null.
        assertNull(ThemeManager.load("a.png"));
        assertEquals(40, ThemeManager.load("b.png").getWidth());
    }
}
