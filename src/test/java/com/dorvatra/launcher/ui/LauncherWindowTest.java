/*
 * Opens the real LauncherWindow against a temporary home and game folder. It drives the window by
 * clicking its buttons on the Swing event thread, then checks widgets and the stored Preferences.
 * Each test starts from cleared preferences, with gameDir pointing at a root that holds one 1.8.9
 * version, and the window is disposed afterwards. Components are found by type and text through a
 * breadth-first walk of the component tree.
 */
package com.dorvatra.launcher.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The window as LauncherMain builds it, driven through its own buttons. */
class LauncherWindowTest {

    @TempDir Path tmp;
    /**
     * The node the tests expect the window to read and write, so they can preset and check values.
     * It is cleared before each test so values do not leak between tests.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(LauncherWindow.class);
    private LauncherWindow window;
    private Path root;

    @BeforeEach
    void open() throws Exception {
        // Set before the window is built, so the themes folder resolves inside the temp dir.
        System.setProperty("user.home", tmp.resolve("home").toString());
        root = tmp.resolve("root");
        Files.createDirectories(root.resolve("versions/1.8.9"));
        Files.writeString(root.resolve("versions/1.8.9/1.8.9.json"), "{\"id\":\"1.8.9\"}");
        prefs.clear();
        prefs.put("gameDir", root.toString());
        // Built and shown on the event thread, as Swing requires.
        window = onEdt(() -> { LauncherWindow w = new LauncherWindow(); w.setVisible(true); return w; });
    }

    @AfterEach
    void close() throws Exception {
        onEdt(() -> { window.dispose(); return null; });
    }

    @Test
    void listsInstancesShowsSelectionAndOpensModsDir() throws Exception {
        click("实例管理");
        JList<?> list = find(JList.class, l -> true);
        assertTrue(list.isShowing());
        assertEquals("1.8.9  [VANILLA]", onEdt(() -> list.getModel().getElementAt(0).toString()));
        @SuppressWarnings("unchecked") JList<Object> cells = (JList<Object>) list;
        // The unselected cell's background must not be plain white, so the renderer is expected to
        // set its own colour.
        assertNotEquals(Color.WHITE, onEdt(() -> cells.getCellRenderer()
                .getListCellRendererComponent(cells, cells.getModel().getElementAt(0), 0, false, false).getBackground()));
        click("打开 mods 目录");
        // The mods folder did not exist before the click, so opening it is expected to create it
        // under the game root.
        assertTrue(Files.isDirectory(root.resolve("mods")));
        click("首页");
        // No list item was clicked, yet the home page is expected to name 1.8.9 as the current
        // instance.
        assertTrue(find(JLabel.class, l -> "当前实例: 1.8.9".equals(l.getText())).isShowing());
    }

    @Test
    void savingSettingsRescansTheNewRoot() throws Exception {
        click("设置");
        JLabel title = find(JLabel.class, l -> "设置".equals(l.getText()));
        // Checked on the event thread after the click: the title must be showing and have been
        // given a height by layout.
        assertTrue(onEdt(() -> title.isShowing() && title.getHeight() > 0), "设置 title laid out");
        Path empty = Files.createDirectories(tmp.resolve("empty"));
        // The game-folder field is found by its current text, the root set in open().
        JTextField dir = find(JTextField.class, f -> f.getText().equals(root.toString()));
        onEdt(() -> { dir.setText(empty.toString()); return null; });
        click("保存设置");
        assertEquals(empty.toString(), prefs.get("gameDir", null));
        // Saving is expected to rescan the empty folder, leaving the instance list empty.
        assertEquals(0, onEdt(() -> first(window, JList.class, l -> true).getModel().getSize()));
        click("首页");
        click("启动游戏");
        // With no instance, launching shows a prompt instead of starting anything.
        assertNotNull(find(JLabel.class, l -> "请先在「实例管理」中选择一个实例".equals(l.getText())));
    }

    @Test
    void appliesAThemeFromTheThemesFolder() throws Exception {
        Path themes = Files.createDirectories(tmp.resolve("home/.dorvatra/themes"));
        // A tiny real PNG is enough for listThemes to offer it.
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", themes.resolve("sky.png").toFile());
        click("设置");
        // The theme box is the one whose first item is the no-background entry.
        JComboBox<?> box = find(JComboBox.class, b -> b.getItemCount() > 0 && b.getItemAt(0).equals("（无背景）"));
        onEdt(() -> { box.setSelectedItem("sky.png"); return null; });
        assertEquals("sky.png", onEdt(box::getSelectedItem));
        click("应用主题");
        // Applying stores the chosen file name under the "theme" key.
        assertEquals("sky.png", prefs.get("theme", null));
    }

    @Test
    void editsThePlayerNameAndKeepsItOnBlankInput() throws Exception {
        JLabel player = find(JLabel.class, l -> "Player ▸".equals(l.getText()));
        answerNameDialog(player, "Alex");
        assertEquals("Alex ▸", onEdt(player::getText));
        assertEquals("Alex", prefs.get("username", null));
        // Blank input must leave both the label and the stored name as they were.
        answerNameDialog(player, "   ");
        assertEquals("Alex ▸", onEdt(player::getText));
        assertEquals("Alex", prefs.get("username", null));
    }

    private void answerNameDialog(JLabel player, String text) throws Exception {
        // Uses invokeLater rather than onEdt so the test thread does not wait for the click
        // handler, which may not return while its dialog is open.
        SwingUtilities.invokeLater(() -> player.dispatchEvent(new MouseEvent(player, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 1, 1, 1, false)));
        JDialog dialog = null;
        // Polls up to 100 times, 50 ms apart (about 5 s), for a showing JDialog.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) if (w instanceof JDialog d && d.isShowing()) dialog = d;
        }
        assertNotNull(dialog, "name dialog");
        JDialog d = dialog;
        // The OK button is matched by the look-and-feel's own OK label, not by a fixed string.
        String ok = UIManager.getString("OptionPane.okButtonText");
        onEdt(() -> {
            first(d, JTextField.class, f -> true).setText(text);
            first(d, AbstractButton.class, b -> ok.equals(b.getText())).doClick();
            return null;
        });
        // An empty round trip on the event thread lets work queued by the closing dialog run
        // before the caller checks the label.
        onEdt(() -> null);
    }

    private void click(String text) throws Exception {
        AbstractButton b = find(AbstractButton.class, x -> text.equals(x.getText()));
        onEdt(() -> { b.doClick(); return null; });
    }

    private <T extends Component> T find(Class<T> type, Predicate<T> match) throws Exception {
        return onEdt(() -> first(window, type, match));
    }

    /**
     * Breadth-first search below c, with c itself not tested. The first match wins, and no match
     * is an AssertionError.
     */
    private static <T extends Component> T first(Container c, Class<T> type, Predicate<T> match) {
        List<Component> todo = new ArrayList<>(List.of(c.getComponents()));
        while (!todo.isEmpty()) {
            Component x = todo.remove(0);
            if (type.isInstance(x) && match.test(type.cast(x))) return type.cast(x);
            if (x instanceof Container k) todo.addAll(List.of(k.getComponents()));
        }
        throw new AssertionError("no " + type.getSimpleName() + " found");
    }

    /**
     * Runs call on the event thread and waits. An Exception it throws is rethrown here, while an
     * Error, such as the AssertionError from first, surfaces as invokeAndWait's
     * InvocationTargetException.
     */
    private static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> out = new AtomicReference<>();
        AtomicReference<Exception> err = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try { out.set(call.call()); } catch (Exception e) { err.set(e); }
        });
        if (err.get() != null) throw err.get();
        return out.get();
    }
}
