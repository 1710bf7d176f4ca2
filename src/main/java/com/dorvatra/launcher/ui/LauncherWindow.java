/*
 * Builds the launcher's single Swing window. A painted background panel holds a sidebar, and the
 * sidebar's buttons switch a card area between the home, instance, download and settings pages.
 * User choices live in a per-package Preferences node, and most actions read their values from
 * there rather than from the on-screen fields, so edits apply only after saving. The instance list
 * is refilled from an InstanceManager built over the saved game directory, and the selected entry
 * drives launching, client downloads and opening the mods folder. Launches and downloads run on
 * their own threads and send every UI update back through invokeLater, while a shared busy counter
 * keeps the launch button disabled until all of them end.
 */
package com.dorvatra.launcher.ui;

import com.dorvatra.launcher.instance.GameInstance;
import com.dorvatra.launcher.instance.InstanceManager;
import com.dorvatra.launcher.launch.AuthService;
import com.dorvatra.launcher.launch.DownloadService;
import com.dorvatra.launcher.launch.JavaRuntimeManager;
import com.dorvatra.launcher.launch.LaunchBuilder;
import com.dorvatra.launcher.launch.VersionJson;
import com.dorvatra.launcher.launch.DorvaTraDownloader;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * DorvaTra 桌面启动器主窗。
 *
 * <p>整窗是一张可切换的背景图，之上叠一层半透明暗色 overlay 保证文字可读。
 * 左侧深色侧边栏 +【首页 / 实例管理 / 下载 / 设置】主区。背景主题可从设置里切换
 * （{@code ~/.dorvatra/themes/}）。
 *
 * <p>流程：读取已有的 MC 客户端实例 → 把 DorvaTra 客户端下载进实例的 mods/ → 选实例 → 一键启动。
 */
public class LauncherWindow extends JFrame {

    /**
     * Opened in the system browser by the sidebar's website entry; if that fails, the address is
     * written to the console instead.
     */
    private static final String SITE_URL = "https://launcher-home.example";

    // 配色：黑 overlay + 白字
    private static final Color OVERLAY    = new Color(0, 0, 0, 165);     // 背景上盖一层暗
    /**
     * Alpha 210 of 255 gives the sidebar a near-solid dark fill over the theme image.
     */
    private static final Color SIDEBAR_BG = new Color(10, 10, 12, 210);
    private static final Color FG         = new Color(0xEDEEF2);
    private static final Color MUTED      = new Color(0x9AA0B4);
    /**
     * Translucent white at 36/255, about 14 percent, used for the thin borders around the console,
     * the list and the text fields.
     */
    private static final Color LINE       = new Color(255, 255, 255, 36);
    /**
     * Alpha 120 darkens list, field and button backgrounds without fully hiding the theme.
     */
    private static final Color PANEL_DARK = new Color(0, 0, 0, 120);
    private static final Color WHITE      = Color.WHITE;

    /**
     * Keys kept here are username, gameDir, javaPath, memory, mirror and theme; every read passes
     * its own default, so a first run works with an empty node.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(LauncherWindow.class);
    /**
     * Backs the instance JList; reloadInstances clears and refills it, so it holds only the latest
     * scan.
     */
    private final DefaultListModel<GameInstance> instanceModel = new DefaultListModel<>();

    /**
     * Its selection decides which instance launching, downloading and opening the mods folder act
     * on.
     */
    private JList<GameInstance> instanceList;
    /**
     * Read-only log area on the home page; log() appends here and is meant to be called on the
     * event thread.
     */
    private JTextArea console;
    private JLabel statusLabel;
    private JLabel playerLabel;
    /**
     * Shows the selected instance id, or a hint when the scan found nothing.
     */
    private JLabel currentInstanceLabel;
    /**
     * Enabled only while busyTasks is zero; both worker paths toggle it.
     */
    private JButton launchButton;
    /**
     * These settings widgets are filled from prefs when the page is built and written back only by
     * saveSettings.
     */
    private JTextField gameDirField;
    private JTextField javaField;
    private JSpinner memorySpinner;
    private JComboBox<String> mirrorBox;
    private JComboBox<String> themeBox;

    /**
     * Card container and its layout, addressed by the names home, instances, download and settings
     * that show() passes.
     */
    private JPanel cards;
    private CardLayout cardLayout;
    /**
     * Created at field initialisation because the constructor installs it as the content pane
     * before any page is built.
     */
    private final BackgroundPanel backgroundPanel = new BackgroundPanel();

    /**
     * Replaced on every reloadInstances so it matches the saved game directory; both worker
     * threads call resolveChain on it.
     */
    private InstanceManager instanceManager;
    private BufferedImage themeImage; // 当前主题图（无主题时为 null）
    /** 正在进行的启动与下载数（只在 EDT 上读写）；归零时才重新启用启动按钮。 */
    private int busyTasks;

    /**
     * The sidebar and pages are built before applyTheme and reloadInstances because reloading
     * writes to the instance list, the current-instance label and the console, which must already
     * exist.
     */
    public LauncherWindow() {
        super("DorvaTra");
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setSize(1000, 620);
        setMinimumSize(new Dimension(860, 540));
        // Passing null centres the window on the screen.
        setLocationRelativeTo(null);
        applyWindowIcon();

        // BorderLayout gives the sidebar its preferred width on the west and lets the card area
        // take the rest.
        backgroundPanel.setLayout(new BorderLayout());
        setContentPane(backgroundPanel);

        backgroundPanel.add(buildSidebar(), BorderLayout.WEST);
        backgroundPanel.add(buildCards(), BorderLayout.CENTER);

        // An empty saved name loads no image, so the panel paints the plain dark fill.
        applyTheme(prefs.get("theme", ""));   // 上次选的主题（没有就是无背景）
        reloadInstances();
    }

    private void applyWindowIcon() {
        // getResourceAsStream returns null when the icon is not on the classpath, and the default
        // frame icon then stays.
        try (InputStream in = getClass().getResourceAsStream("/icon.png")) {
            if (in != null) setIconImage(ImageIO.read(in));
        } catch (IOException ignored) { /* 图标缺失不影响启动 */ }
    }

    // ---------------- 左侧侧边栏 ----------------

    private JComponent buildSidebar() {
        JPanel side = new JPanel();
        side.setOpaque(true);
        side.setBackground(SIDEBAR_BG);
        // Only the width of 210 counts here; the WEST slot stretches the height to the window.
        side.setPreferredSize(new Dimension(210, 0));
        side.setLayout(new BoxLayout(side, BoxLayout.Y_AXIS));
        side.setBorder(BorderFactory.createEmptyBorder(18, 14, 12, 14));

        JLabel logo = new JLabel("DORVATRA");
        logo.setForeground(WHITE);
        logo.setFont(logo.getFont().deriveFont(Font.BOLD, 22f));
        logo.setAlignmentX(LEFT_ALIGNMENT);
        side.add(logo);
        side.add(Box.createVerticalStrut(18));

        side.add(section("账户"));
        // The username label acts as a button: clicking opens editUsername, and the trailing arrow
        // marks it as clickable.
        playerLabel = navItem(prefs.get("username", "Player") + " ▸", this::editUsername);
        side.add(playerLabel);
        side.add(Box.createVerticalStrut(14));

        side.add(section("游戏"));
        side.add(nav("首页", () -> show("home")));
        side.add(nav("实例管理", () -> show("instances")));
        side.add(nav("下载客户端", () -> show("download")));

        side.add(Box.createVerticalStrut(14));
        side.add(section("通用"));
        side.add(nav("设置", () -> show("settings")));
        side.add(nav("官方网站", this::openWebsite));

        // Vertical glue takes up spare height, so the version label sits at the bottom of the
        // sidebar.
        side.add(Box.createVerticalGlue());
        JLabel ver = new JLabel("DorvaTra 1.0.0");
        ver.setForeground(MUTED);
        ver.setFont(ver.getFont().deriveFont(11f));
        ver.setAlignmentX(LEFT_ALIGNMENT);
        side.add(ver);

        return side;
    }

    private JLabel section(String text) {
        JLabel l = new JLabel(text);
        l.setForeground(MUTED);
        l.setFont(l.getFont().deriveFont(Font.PLAIN, 12f));
        l.setAlignmentX(LEFT_ALIGNMENT);
        l.setBorder(BorderFactory.createEmptyBorder(6, 2, 6, 0));
        return l;
    }

    /**
     * Flat sidebar button with no border or fill until the pointer enters; the maximum height of
     * 34 stops BoxLayout from stretching it.
     */
    private JButton nav(String text, Runnable go) {
        JButton b = new JButton(text);
        b.setForeground(FG);
        b.setFont(b.getFont().deriveFont(Font.PLAIN, 15f));
        b.setHorizontalAlignment(SwingConstants.LEFT);
        b.setBorderPainted(false);
        b.setContentAreaFilled(false);
        b.setFocusPainted(false);
        b.setAlignmentX(LEFT_ALIGNMENT);
        b.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.addMouseListener(new MouseAdapter() {
            // Filling is switched on only while hovered, so the translucent white appears as a
            // highlight and goes away on exit.
            @Override public void mouseEntered(MouseEvent e) { b.setBackground(new Color(255, 255, 255, 28)); b.setContentAreaFilled(true); }
            @Override public void mouseExited(MouseEvent e) { b.setContentAreaFilled(false); }
        });
        b.addActionListener(e -> go.run());
        return b;
    }

    /**
     * A clickable label rather than a button, so it has no focus or press styling; hovering dims
     * the text to the muted colour.
     */
    private JLabel navItem(String text, Runnable go) {
        JLabel l = new JLabel(text);
        l.setForeground(WHITE);
        l.setFont(l.getFont().deriveFont(Font.BOLD, 15f));
        l.setAlignmentX(LEFT_ALIGNMENT);
        l.setBorder(BorderFactory.createEmptyBorder(4, 2, 4, 0));
        l.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        l.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { go.run(); }
            @Override public void mouseEntered(MouseEvent e) { l.setForeground(MUTED); }
            @Override public void mouseExited(MouseEvent e) { l.setForeground(WHITE); }
        });
        return l;
    }

    /**
     * Cancelling returns null and a blank entry is ignored, so the stored name only changes to a
     * trimmed, non-empty value, and the label is updated in the same step.
     */
    private void editUsername() {
        String u = JOptionPane.showInputDialog(this, "玩家名（离线模式）:",
                prefs.get("username", "Player"));
        if (u != null && !u.trim().isEmpty()) {
            prefs.put("username", u.trim());
            playerLabel.setText(u.trim() + " ▸");
        }
    }

    private void openWebsite() {
        try {
            // Desktop.browse can fail when no browser or desktop support is available; any such
            // exception is caught and logged.
            Desktop.getDesktop().browse(new URI(SITE_URL));
        } catch (Exception e) {
            log("[DorvaTra] 无法打开浏览器: " + e.getMessage() + "  —  " + SITE_URL);
        }
    }

    /**
     * Each visit to settings rebuilds the theme list, so images added to the folder since the last
     * visit appear without a restart.
     */
    private void show(String which) {
        cardLayout.show(cards, which);
        if ("settings".equals(which)) {
            refreshThemeBox();
        }
    }

    // ---------------- 主区卡片（背景透明，透出主题图） ----------------

    private JComponent buildCards() {
        // The card names added here must match the strings passed to show().
        cardLayout = new CardLayout();
        cards = new JPanel(cardLayout);
        cards.setOpaque(false);
        cards.add(buildHomePage(), "home");
        cards.add(buildInstancesPage(), "instances");
        cards.add(buildDownloadPage(), "download");
        cards.add(buildSettingsPage(), "settings");
        return cards;
    }

    /**
     * Transparent, padded page shell with the title on top; callers fill CENTER and SOUTH.
     */
    private JPanel page(String title) {
        JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);
        p.setBorder(BorderFactory.createEmptyBorder(26, 30, 20, 30));
        JLabel t = new JLabel(title);
        t.setForeground(WHITE);
        t.setFont(t.getFont().deriveFont(Font.BOLD, 24f));
        p.add(t, BorderLayout.NORTH);
        return p;
    }

    // 首页：大号启动模块 + 控制台
    private JComponent buildHomePage() {
        // page() puts the title in NORTH. Callers fill CENTER or SOUTH.
        JPanel p = page("启动");
        p.add(buildLaunchPanel(), BorderLayout.CENTER);
        p.add(buildConsole(), BorderLayout.SOUTH);
        return p;
    }

    private JComponent buildLaunchPanel() {
        // A GridBagLayout with a single child and default constraints centres that child in both
        // directions.
        JPanel holder = new JPanel(new GridBagLayout()); // 居中
        holder.setOpaque(false);

        JPanel col = new JPanel();
        col.setOpaque(false);
        col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));

        currentInstanceLabel = new JLabel("未选择实例");
        currentInstanceLabel.setForeground(MUTED);
        currentInstanceLabel.setFont(currentInstanceLabel.getFont().deriveFont(14f));
        currentInstanceLabel.setAlignmentX(CENTER_ALIGNMENT);
        col.add(currentInstanceLabel);
        col.add(Box.createVerticalStrut(10));

        // Opaque white with dark text so it stands out against the darkened background.
        launchButton = new JButton("启动游戏");
        launchButton.setForeground(new Color(0x101216));
        launchButton.setBackground(WHITE);
        launchButton.setOpaque(true);
        launchButton.setBorderPainted(false);
        launchButton.setFocusPainted(false);
        launchButton.setFont(launchButton.getFont().deriveFont(Font.BOLD, 24f));
        launchButton.setPreferredSize(new Dimension(300, 72));
        launchButton.setMaximumSize(new Dimension(300, 72));
        launchButton.setAlignmentX(CENTER_ALIGNMENT);
        launchButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        launchButton.addActionListener(e -> launchSelected());
        col.add(launchButton);

        col.add(Box.createVerticalStrut(12));
        // Starts as a single space so the label keeps one line of height before any status is
        // shown.
        statusLabel = new JLabel(" ");
        statusLabel.setForeground(MUTED);
        statusLabel.setAlignmentX(CENTER_ALIGNMENT);
        col.add(statusLabel);

        holder.add(col);
        return holder;
    }

    private JComponent buildConsole() {
        // The text and the viewport are non-opaque so the background shows through; in the SOUTH
        // slot only the 150-pixel preferred height is used.
        console = new JTextArea(7, 80);
        console.setEditable(false);
        console.setOpaque(false);
        console.setForeground(new Color(0xB9C2D4));
        console.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JScrollPane sp = new JScrollPane(console);
        sp.setOpaque(false);
        sp.getViewport().setOpaque(false);
        sp.setBorder(BorderFactory.createLineBorder(LINE));
        sp.setPreferredSize(new Dimension(0, 150));
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.add(sp, BorderLayout.CENTER);
        return wrap;
    }

    // 实例管理
    private JComponent buildInstancesPage() {
        JPanel p = page("实例管理");

        instanceList = new JList<>(instanceModel);
        instanceList.setOpaque(false);
        instanceList.setForeground(FG);
        instanceList.setBackground(PANEL_DARK);
        instanceList.setSelectionBackground(WHITE);
        instanceList.setSelectionForeground(new Color(0x101216));
        // Only a non-null selection updates the labels, so clearing the selection leaves the
        // previous instance text in place.
        instanceList.addListSelectionListener(e -> {
            GameInstance s = instanceList.getSelectedValue();
            if (s != null) {
                currentInstanceLabel.setText("当前实例: " + s.id);
                statusLabel.setText("已选择: " + s);
            }
        });
        JScrollPane sp = new JScrollPane(instanceList);
        sp.setOpaque(false);
        sp.getViewport().setOpaque(false);
        sp.setBorder(BorderFactory.createLineBorder(LINE));

        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 8));
        bar.setOpaque(false);
        // Refresh rescans the saved game directory, not the unsaved text field.
        bar.add(ghostButton("刷新实例", this::reloadInstances));
        bar.add(ghostButton("打开 mods 目录", this::openModsDir));

        p.add(sp, BorderLayout.CENTER);
        p.add(bar, BorderLayout.SOUTH);
        return p;
    }

    // 下载客户端（一键把 DorvaTra 装进实例）
    private JComponent buildDownloadPage() {
        JPanel p = page("下载客户端");
        JPanel col = new JPanel();
        col.setOpaque(false);
        col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));

        JLabel info = new JLabel("<html>按所选实例的版本自动下载 DorvaTra 客户端本体到 mods/：<br>"
                + "· 1.8.9 → Edge fork（Forge + OptiFine 兼容）<br>"
                + "· 1.21.11 → Fabric 版 + 自动匹配的 Fabric API<br>"
                + "下载后对照官网 checksums.txt 做 SHA-256 校验。</html>");
        info.setForeground(FG);
        info.setFont(info.getFont().deriveFont(14f));
        info.setBorder(BorderFactory.createEmptyBorder(6, 2, 18, 0));
        info.setAlignmentX(LEFT_ALIGNMENT);
        col.add(info);

        col.add(bigGhostButton("下载客户端资源到 mods/", this::downloadDorvaTra));
        p.add(col, BorderLayout.CENTER);
        return p;
    }

    // 设置（含主题切换）
    private JComponent buildSettingsPage() {
        JPanel p = page("设置");
        // Zero rows with two columns lets the grid add one row per label-and-control pair.
        JPanel grid = new JPanel(new GridLayout(0, 2, 10, 10));
        grid.setOpaque(false);
        grid.setBorder(BorderFactory.createEmptyBorder(4, 2, 0, 0));

        grid.add(muted("游戏根目录 (.minecraft)"));
        // Falls back to the OS default directory when nothing is saved.
        gameDirField = new JTextField(prefs.get("gameDir", defaultGameDir()));
        styleField(gameDirField);
        grid.add(gameDirField);

        grid.add(muted("Java 路径（留空 = 自动下载匹配运行时）"));
        // Empty means no custom path, and launchSelected then prepares a runtime itself.
        javaField = new JTextField(prefs.get("javaPath", ""));
        styleField(javaField);
        grid.add(javaField);

        grid.add(muted("内存分配 (MB)"));
        // Starts at the saved value or 4096 MB, limited to 1024–32768 in steps of 512.
        memorySpinner = new JSpinner(new SpinnerNumberModel(prefs.getInt("memory", 4096), 1024, 32768, 512));
        grid.add(memorySpinner);

        grid.add(muted("下载源"));
        mirrorBox = new JComboBox<>(new String[]{"bmclapi（国内加速）", "official（官方源）"});
        // Index 1 is the official source; any other stored value, including the default, selects
        // index 0, matching the mapping in saveSettings and currentMirror.
        mirrorBox.setSelectedIndex("official".equals(prefs.get("mirror", "bmclapi")) ? 1 : 0);
        grid.add(mirrorBox);

        grid.add(muted("图片主题（~/.dorvatra/themes）"));
        themeBox = new JComboBox<>();
        // Filled once here; show() refills it whenever the settings page is opened.
        refreshThemeBox();
        grid.add(themeBox);

        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 14));
        row.setOpaque(false);
        row.add(ghostButton("打开主题文件夹", this::openThemesFolder));
        row.add(Box.createHorizontalStrut(10));
        row.add(ghostButton("应用主题", this::applySelectedTheme));
        row.add(Box.createHorizontalStrut(10));
        row.add(bigGhostButton("保存设置", this::saveSettings));

        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        top.add(grid, BorderLayout.NORTH);
        top.add(row, BorderLayout.CENTER);
        p.add(top, BorderLayout.CENTER);
        return p;
    }

    private void refreshThemeBox() {
        // The placeholder for no background is always the first item, so it stays selected when no
        // theme is saved.
        themeBox.removeAllItems();
        themeBox.addItem("（无背景）");
        for (String t : ThemeManager.listThemes()) themeBox.addItem(t);
        String current = prefs.get("theme", "");
        // On a non-editable combo box, a saved name that is no longer in the folder leaves the
        // placeholder selected.
        if (!current.isEmpty()) themeBox.setSelectedItem(current);
    }

    private void applySelectedTheme() {
        Object sel = themeBox.getSelectedItem();
        // Any item whose text starts with the full-width opening bracket, as the placeholder does,
        // counts as no theme and is stored as an empty name.
        String name = (sel == null || sel.toString().startsWith("（")) ? "" : sel.toString();
        // The name is saved before loading, so it is restored at the next start even if loading
        // gives no image.
        prefs.put("theme", name);
        applyTheme(name);
        log("[DorvaTra] 主题已应用: " + (name.isEmpty() ? "无背景" : name));
    }

    private void applyTheme(String name) {
        // ThemeManager.load returns the image or null; the repaint makes BackgroundPanel pick it
        // up at once.
        themeImage = ThemeManager.load(name);
        backgroundPanel.repaint();
    }

    private void openThemesFolder() {
        try {
            Path d = ThemeManager.themesDir();
            Files.createDirectories(d);   // 文件夹不存在时先建出来
            // Failures such as missing desktop support are reported in the console rather than in
            // a dialog.
            Desktop.getDesktop().open(d.toFile());
        } catch (Exception e) {
            log("[DorvaTra] 无法打开主题文件夹: " + e.getMessage());
        }
    }

    /**
     * Values are trimmed before storing, so a path made only of spaces becomes empty and counts as
     * unset.
     */
    private void saveSettings() {
        prefs.put("gameDir", gameDirField.getText().trim());
        prefs.put("javaPath", javaField.getText().trim());
        // A SpinnerNumberModel built from int values yields an Integer, which is what this cast
        // relies on.
        prefs.putInt("memory", (Integer) memorySpinner.getValue());
        prefs.put("mirror", mirrorBox.getSelectedIndex() == 1 ? "official" : "bmclapi");
        // Rescans because the game directory may just have changed.
        reloadInstances();
        statusLabel.setText("设置已保存");
    }

    // ---------------- 小部件 ----------------

    private JLabel muted(String text) {
        JLabel l = new JLabel(text);
        l.setForeground(MUTED);
        return l;
    }

    private void styleField(JTextField f) {
        f.setBackground(PANEL_DARK);
        f.setForeground(FG);
        f.setCaretColor(FG);
        f.setBorder(BorderFactory.createLineBorder(LINE));
    }

    /**
     * Flat opaque button on the translucent dark panel colour; every page button is built here.
     */
    private JButton ghostButton(String text, Runnable action) {
        JButton b = new JButton(text);
        b.setForeground(FG);
        b.setBackground(PANEL_DARK);
        b.setOpaque(true);
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.addActionListener(e -> action.run());
        return b;
    }

    /**
     * The same button in bold 15-point at 300×46, left-aligned for BoxLayout columns.
     */
    private JButton bigGhostButton(String text, Runnable action) {
        JButton b = ghostButton(text, action);
        b.setFont(b.getFont().deriveFont(Font.BOLD, 15f));
        b.setPreferredSize(new Dimension(300, 46));
        b.setAlignmentX(LEFT_ALIGNMENT);
        return b;
    }

    /** 背景面板：铺主题图 + 暗色 overlay；无图时用纯深色底。 */
    private final class BackgroundPanel extends JPanel {
        /**
         * Opaque, so Swing paints nothing behind it; paintComponent covers the whole area itself.
         */
        BackgroundPanel() { setOpaque(true); }
        @Override
        protected void paintComponent(Graphics g) {
            // super clears the panel to its background colour before the image and overlay are
            // drawn.
            super.paintComponent(g);
            int w = getWidth(), h = getHeight();
            if (themeImage != null) {
                // paintCover gets the full panel size to draw the image over. OVERLAY, at alpha
                // 165/255 or about 65 percent black, then goes on top.
                ThemeManager.paintCover((Graphics2D) g, themeImage, w, h);
                g.setColor(OVERLAY);
                g.fillRect(0, 0, w, h);      // 暗 overlay 保证文字可读
            } else {
                g.setColor(new Color(0x0D0E12)); // 无主题：中性深色底
                g.fillRect(0, 0, w, h);
            }
        }
    }

    // ---------------- 业务逻辑 ----------------

    private void reloadInstances() {
        // Uses the saved directory, or the OS default when none is saved.
        Path gameDir = Path.of(prefs.get("gameDir", defaultGameDir()));
        instanceManager = new InstanceManager(gameDir);
        // The model is emptied before scanning, so nothing from the previous directory remains
        // even if the new scan finds nothing.
        instanceModel.clear();
        var found = instanceManager.scan();
        found.forEach(instanceModel::addElement);
        log("[DorvaTra] 在 " + gameDir + " 找到 " + found.size() + " 个实例");
        // The first instance is chosen only when nothing is selected, and the selection listener
        // then fills the home labels; for example, three instances found with no selection means
        // index 0 is picked.
        if (!found.isEmpty() && instanceList.getSelectedIndex() < 0) {
            instanceList.setSelectedIndex(0);
        } else if (found.isEmpty()) {
            currentInstanceLabel.setText("未找到实例 —— 请先安装 Fabric/Forge 版本");
        }
    }

    private void launchSelected() {
        // Reads the selection from the instances page, even while the user is on the home page.
        GameInstance inst = instanceList.getSelectedValue();
        if (inst == null) {
            statusLabel.setText("请先在「实例管理」中选择一个实例");
            return;
        }
        // Username and memory come from saved preferences, so unsaved changes to the settings
        // fields do not apply.
        String username = prefs.get("username", "Player");
        int memory = prefs.getInt("memory", 4096);
        DownloadService.Mirror mirror = currentMirror();

        // The button stays disabled until the worker thread ends. Both the success and failure
        // paths re-enable it on the EDT once no launch or download is left running, so a second
        // launch cannot start while one is still running.
        busyTasks++;
        launchButton.setEnabled(false);
        statusLabel.setText("正在准备 " + inst.id + "…");
        log("[DorvaTra] === 开始启动 " + inst.id + " ===");
        // Everything inside runs off the event thread, so each status, button and console update
        // is posted with invokeLater.
        new Thread(() -> {
            try {
                // If resolving the version chain throws, control goes to the catch block, which
                // re-enables the button through the counter.
                VersionJson json = instanceManager.resolveChain(inst);

                // Java 运行时策略：
                //   1. "javaPath" 为自定义路径时直接使用；
                //   2. 否则按版本要求准备匹配的运行时，失败则回退到本机 Java。
                String defaultJava = defaultJavaPath();
                String userJavaPath = prefs.get("javaPath", defaultJava);
                Path javaHome;
                // A custom path is used only when it is non-blank and differs from the running
                // JVM's home. An empty saved value, or one equal to java.home, takes the
                // managed-runtime route; for example, javaPath "" is blank, so ensure(feature)
                // runs.
                if (!userJavaPath.equals(defaultJava) && !userJavaPath.isBlank()) {
                    javaHome = Path.of(userJavaPath);
                    SwingUtilities.invokeLater(() -> log("[DorvaTra] 使用自定义 Java: " + userJavaPath));
                } else {
                    // The version's required Java feature number decides which runtime ensure
                    // prepares.
                    int feature = json.requiredJavaFeature();
                    SwingUtilities.invokeLater(() -> statusLabel.setText("正在准备 Java " + feature + " 运行时…"));
                    JavaRuntimeManager jrtm = new JavaRuntimeManager(new DownloadService(currentMirror()), inst.gameDir);
                    // Progress lines from ensure are forwarded to the console on the event thread;
                    // a null result means no managed runtime was obtained.
                    Path found = jrtm.ensure(feature, line -> SwingUtilities.invokeLater(() -> log(line)));
                    if (found != null) {
                        javaHome = found;
                    } else {
                        // The fallback is the home of the JVM running this launcher.
                        javaHome = Path.of(defaultJava);
                        SwingUtilities.invokeLater(() -> log("[DorvaTra] 回退到本机 Java: " + defaultJava));
                    }
                }

                LaunchBuilder launcher = new LaunchBuilder(new DownloadService(mirror), new AuthService());
                // Setup output from the builder reaches the console through the same invokeLater
                // sink.
                Process process = launcher.launch(inst, json, javaHome, memory, username,
                        line -> SwingUtilities.invokeLater(() -> log(line)));

                SwingUtilities.invokeLater(() -> statusLabel.setText("游戏运行中 (PID " + process.pid() + ")"));
                // Game output lines are forwarded the same way; waitFor then blocks only this
                // worker thread until the game exits.
                LaunchBuilder.pipe(process, line ->
                        SwingUtilities.invokeLater(() -> log(line)));
                int code = process.waitFor();
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("游戏已退出, 退出码 " + code);
                    // The decrement and the enable happen together on the event thread, so the
                    // button comes back only when this was the last running task.
                    launchButton.setEnabled(--busyTasks == 0);
                    log("[DorvaTra] === 游戏退出, 退出码 " + code + " ===");
                });
            } catch (Exception ex) {
                // A failure in resolving, runtime setup or launching ends here. The message goes
                // to the status line and the full exception to the console.
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("启动失败: " + ex.getMessage());
                    launchButton.setEnabled(--busyTasks == 0);
                    log("[DorvaTra] 启动失败: " + ex);
                });
            }
        }, "dorvatra-launch").start();
    }

    /** 一键把对应版本的 DorvaTra 客户端本体（Edge / Fabric）下载到所选实例的 mods/。 */
    private void downloadDorvaTra() {
        // Uses the same selection rule as launching; without a selection nothing starts and the
        // counter is left alone.
        GameInstance inst = instanceList.getSelectedValue();
        if (inst == null) {
            statusLabel.setText("请先在「实例管理」中选择一个实例");
            return;
        }
        // While this runs, the launch button stays disabled even if a launch finishes first. For
        // example, a launch counts 1 and this download makes 2; when the game exits the count is 1
        // and the button stays off, and when the download ends it is 0 and the button comes back.
        busyTasks++;
        launchButton.setEnabled(false);
        statusLabel.setText("正在下载 DorvaTra 客户端资源…");
        log("[DorvaTra] === 开始下载客户端资源 (" + inst.id + ") ===");
        new Thread(() -> {
            try {
                VersionJson json = instanceManager.resolveChain(inst);
                // A new DownloadService using the currently saved mirror.
                DownloadService dl = new DownloadService(currentMirror());
                DorvaTraDownloader dorvatra = new DorvaTraDownloader(dl);
                // downloadInto receives the instance and its resolved version, and its progress
                // lines are posted to the console.
                dorvatra.downloadInto(inst, json, line ->
                        SwingUtilities.invokeLater(() -> log(line)));
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("客户端资源就绪 —— 在 mods/ 中，直接启动即可");
                    launchButton.setEnabled(--busyTasks == 0);
                    log("[DorvaTra] === 客户端资源下载完成 ===");
                });
            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("下载失败: " + ex.getMessage());
                    launchButton.setEnabled(--busyTasks == 0);
                    log("[DorvaTra] 下载失败: " + ex);
                });
            }
        }, "dorvatra-download").start();
    }

    private void openModsDir() {
        GameInstance inst = instanceList.getSelectedValue();
        // With no selection, the path falls back to mods under the saved game root, for example
        // <game root>/mods.
        Path modsDir = inst != null ? inst.gameDir.resolve("mods")
                : Path.of(prefs.get("gameDir", defaultGameDir())).resolve("mods");
        try {
            // Creating the folder first lets it open for instances that have no mods yet.
            Files.createDirectories(modsDir);
            Desktop.getDesktop().open(modsDir.toFile());
        } catch (Exception e) {
            log("[DorvaTra] 无法打开目录: " + modsDir + " (" + e.getMessage() + ")");
        }
    }

    private void log(String line) {
        // Returns without doing anything when called before the console exists.
        if (console == null) return;
        console.append(line + System.lineSeparator());
        // Moving the caret to the end keeps the newest line scrolled into view.
        console.setCaretPosition(console.getDocument().getLength());
    }

    /**
     * Any saved value other than official, including a missing key, selects BMCLAPI_FIRST.
     */
    private DownloadService.Mirror currentMirror() {
        return "official".equals(prefs.get("mirror", "bmclapi"))
                ? DownloadService.Mirror.OFFICIAL
                : DownloadService.Mirror.BMCLAPI_FIRST;
    }

    private static String defaultGameDir() {
        // Detection is by substring of the lowercased os.name; an empty name falls through to the
        // non-mac branches.
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("mac") || os.contains("darwin")) {
            return System.getProperty("user.home") + "/Library/Application Support/minecraft";
        }
        // When APPDATA is unset, the path falls back to .minecraft in the user's home folder.
        String appData = System.getenv("APPDATA");
        return appData != null
                ? appData + File.separator + ".minecraft"
                : System.getProperty("user.home") + File.separator + ".minecraft";
    }

    private static String defaultJavaPath() {
        // The home of the JVM running the launcher; launchSelected both compares the saved path
        // against it and falls back to it.
        return System.getProperty("java.home");
    }
}
