/*
 * A Swing launcher for one game that keeps a list of game servers, polls the selected server for
 * player counts, checks workshop mods on disk, makes and restores local ZIP save backups, and
 * syncs them with an IC5 cloud after a forum sign-in. All UI state lives in instance fields, and
 * render() discards and rebuilds the whole content pane from them, so every handler changes fields
 * and then calls render() or go(). Slow work runs on SwingWorkers. work() runs one action at a
 * time behind the busy flag, while the server query, account load and sign-in workers use their
 * own flags. A worker's result is dropped if the selection, identity or window changed before it
 * finished. Servers, the selection, folders and the language are kept in a Preferences node.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.AbstractBorder;

/**
 * Everything runs on the Swing event thread except the doInBackground bodies, which read only
 * captured locals or final fields, so a field changed by the user while a worker runs cannot alter
 * what that worker is doing.
 */
public final class ZomboidLauncher {
    private static final URI FORUM = URI.create("https://community-forum.example/");
    private static final URI BUILDER = FORUM.resolve("launcher-builder/?game=zomboid&studio=1");
    private static final URI STEAM = URI.create("steam://run/108600");
    private static final URI WORKSHOP = URI.create("https://steamcommunity.com/app/108600/workshop/");
    private static final URI NEWS = URI.create("https://projectzomboid.com/blog/news/");
    /**
     * Matches host:port. The host is 1 to 253 characters: it starts with a letter or digit, then
     * has letters, digits, dots or hyphens. The port is one to five digits. address() adds checks
     * that the pattern cannot express, such as rejecting "..", a trailing dot or a port above
     * 65535. There is no bracketed form, so IPv6 literals never match.
     */
    private static final Pattern ENDPOINT = Pattern.compile("([A-Za-z0-9][A-Za-z0-9.-]{0,252}):([0-9]{1,5})");

    /**
     * Shared palette. BORDER also outlines every PanelSurface and every inactive, non-paper
     * StyledButton. INK and DARK are the text colours for dark and light backgrounds.
     */
    private static final Color BG = new Color(29, 32, 25);
    private static final Color PANEL = new Color(35, 38, 30);
    private static final Color SURFACE = new Color(49, 51, 41);
    private static final Color BORDER = new Color(96, 94, 72);
    private static final Color INK = new Color(238, 229, 202);
    private static final Color MUTED = new Color(192, 187, 163);
    private static final Color AMBER = new Color(237, 166, 42);
    private static final Color DARK = new Color(39, 28, 13);
    private static final Color PAPER = new Color(219, 201, 161);

    /**
     * Declaration order is the tab order in header(). Each constant maps to exactly one body
     * builder in render().
     */
    private enum Page { OVERVIEW, SERVERS, WORKSHOP, SAVES, STORE, NEWS }

    private final DesktopProject project = new DesktopProject(ZomboidLauncher.class);
    /**
     * Holds the keys "servers", "selected", "game-folder" and "workshop-folder", plus whatever
     * DesktopGameLanguage reads and writes.
     */
    private final Preferences settings = project.preferences(ZomboidLauncher.class, "zomboid");
    private final JFrame frame = new JFrame("PLAY-GAME · PROJECT ZOMBOID");
    /**
     * Project servers come first, then user-added ones read from preferences. Addresses are unique
     * ignoring case. addServer caps the combined list at 20 entries.
     */
    private final ArrayList<DesktopProject.Server> servers = new ArrayList<>();
    private final Path home = Path.of(System.getProperty("user.home"));
    /**
     * Destination folder for local backups. backupFiles lists only Zomboid-*.zip files found
     * directly inside it.
     */
    private final Path backups = home.resolve("Play-Game/Project Zomboid/backups");
    private final BufferedImage street;
    private final BufferedImage dossierArt;
    private final BufferedImage radio;
    private final BufferedImage supply;
    /**
     * t() picks one string of each localized/English pair by this value. The header's language
     * button replaces it, saves it and re-renders.
     */
    private LauncherLanguage language = DesktopGameLanguage.read(settings, "uk");
    /**
     * Gets this::t rather than a fixed string, so promotion text is translated with whatever
     * language is current when the call is made.
     */
    private final LauncherPromotions promotions = new LauncherPromotions("zomboid", this::t);
    private Page page = Page.OVERVIEW;
    /**
     * Category key of the server page: "", "PVE", "RP" or "PVP", where blank shows every category.
     * go() and addServer reset it to blank.
     */
    private String filter = "";
    /**
     * Null only when there are no servers, or before the user picks one. select() is the only path
     * that also persists it.
     */
    private DesktopProject.Server selected;
    private ForumIdentity identity;
    private SwingWorker<ForumIdentity, Void> signIn;
    private Path gameFolder;
    private Path workshopFolder;
    /**
     * A one-line message shared by several screens. It is set by a clipboard copy and by a
     * workshop check that still matches. It is shown in the overview broadcast strip and as the
     * workshop page description. select() clears it.
     */
    private String status = "";
    /**
     * Player count and ping text from the last query of the selected server. It is cleared on
     * select so figures for one server never show under another.
     */
    private String serverStatus = "";
    /**
     * True while a work() task runs. work, loadCloud, uploadCloud, cloudActions, backup, restore
     * and profile return at once while it is set, so a click at that moment does nothing.
     */
    private boolean busy;
    /**
     * Stops overlapping queries: queryServer sets it, and the worker's done() clears it.
     */
    private boolean querying;
    /**
     * Chooses the cloud or local list on the saves page. clearAccount resets it, and savesPage
     * shows local backups whenever no identity is present, even if it is set.
     */
    private boolean cloudTab;
    private ZomboidCloudClient.Listing cloudListing;
    private ZomboidAccount account;
    /**
     * Workshop IDs found on disk by the last check that matched the current server and folder.
     * select() empties it.
     */
    private Set<String> foundWorkshopMods = Set.of();
    private SwingWorker<ZomboidAccount, Void> loadingAccount;
    /**
     * Re-queries every 60 000 ms. queryServer itself skips the call unless the overview or server
     * page is showing. The timer stops when the window is closed.
     */
    private final Timer serverTimer = new Timer(60_000, event -> queryServer());

    /**
     * Artwork is loaded before the argument check, so a missing or unreadable image ends with
     * IOException even in --check mode. --check prints one line with the page, language and
     * project server counts, without opening a window. Otherwise the launcher is built, shown and
     * first queried on the event thread.
     */
    public static void main(String[] args) throws IOException {
        BufferedImage street = image("street");
        BufferedImage dossier = image("dossier");
        BufferedImage radio = image("radio");
        BufferedImage supply = image("supply");
        if (args.length == 1 && args[0].equals("--check")) {
            DesktopProject project = new DesktopProject(ZomboidLauncher.class);
            System.out.printf("PLAY-GAME · Project Zomboid · %s · %d pages · %d languages · %d servers%n", STEAM,
                    Page.values().length, LauncherLanguage.values().length, project.servers().size());
            return;
        }
        SwingUtilities.invokeLater(() -> {
            ZomboidLauncher launcher = new ZomboidLauncher(street, dossier, radio, supply);
            launcher.render();
            launcher.frame.setVisible(true);
            launcher.queryServer();
        });
    }

    private ZomboidLauncher(BufferedImage street, BufferedImage dossierArt, BufferedImage radio,
            BufferedImage supply) {
        this.street = street;
        this.dossierArt = dossierArt;
        this.radio = radio;
        this.supply = supply;
        // Project servers whose address fails address() are skipped rather than reported.
        servers.addAll(project.servers().stream().filter(server -> address(server.address())).toList());
        // Saved rows are newline-separated, each with five tab-separated fields as written by
        // serverRow. The -1 limit keeps a trailing empty mods field, so "Name\taddr\tPVE\t0\t"
        // still splits into five parts. With nothing saved, the single empty line has one part and
        // is skipped. Rows with a bad address, or an address already listed ignoring case, are
        // dropped.
        for (String line : settings.get("servers", "").split("\n")) {
            String[] parts = line.split("\t", -1);
            if (parts.length == 5 && address(parts[1])
                    && servers.stream().noneMatch(server -> server.address().equalsIgnoreCase(parts[1]))) {
                servers.add(new DesktopProject.Server(parts[0], parts[1], parts[2], port(parts[3]), parts[4]));
            }
        }
        // The saved selection must match an address exactly. If it is gone, the first server is
        // chosen, or null when the list is empty.
        String selectedAddress = settings.get("selected", "");
        selected = servers.stream().filter(server -> server.address().equals(selectedAddress)).findFirst()
                .orElse(servers.isEmpty() ? null : servers.get(0));
        serverTimer.start();
        gameFolder = savedPath("game-folder");
        workshopFolder = savedPath("workshop-folder");
        // Disposing lets the windowClosed listener below run. After that isDisplayable() is false,
        // and every worker's done() checks it before touching the UI.
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Frameless window; the launcher draws its own title bar.
        frame.setUndecorated(true);
        frame.setSize(1280, 720);
        frame.setMinimumSize(new Dimension(1060, 650));
        frame.setLocationRelativeTo(null);
        // Cancels the sign-in and account workers and stops polling. Workers started by work() or
        // queryServer are not cancelled; their done() returns early once the frame is no longer
        // displayable.
        frame.addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent event) {
                if (signIn != null) signIn.cancel(true);
                if (loadingAccount != null) loadingAccount.cancel(true);
                serverTimer.stop();
            }
        });
    }

    /**
     * Reads the classpath resource /zomboid/<name>.jpg. A missing resource and a stream ImageIO
     * cannot decode each become an IOException naming the image.
     */
    private static BufferedImage image(String name) throws IOException {
        try (InputStream stream = ZomboidLauncher.class.getResourceAsStream("/zomboid/" + name + ".jpg")) {
            if (stream == null) throw new IOException("Missing artwork: " + name);
            BufferedImage image = ImageIO.read(stream);
            if (image == null) throw new IOException("Invalid artwork: " + name);
            return image;
        }
    }

    /**
     * Every piece of visible text goes through here with both variants, so changing the language
     * only requires a render().
     */
    private String t(String localized, String english) { return DesktopGameLanguage.text(language, localized, english); }

    private String name(Page value) {
        return switch (value) {
            case OVERVIEW -> t("Огляд", "Overview");
            case SERVERS -> t("Сервери", "Servers");
            case WORKSHOP -> t("Моди Workshop", "Workshop mods");
            case SAVES -> t("Сейви", "Saves");
            case STORE -> t("Магазин IC5", "IC5 store");
            case NEWS -> t("Новини", "News");
        };
    }

    /**
     * Clears the category filter on each navigation. A server query starts only for the two pages
     * that show its result, and queryServer checks the same condition itself.
     */
    private void go(Page destination) {
        page = destination;
        filter = "";
        render();
        if (destination == Page.OVERVIEW || destination == Page.SERVERS) queryServer();
    }

    /**
     * Builds a new component tree from the fields and swaps it in as the content pane. Old
     * components and their listeners are dropped with the old pane, so any lasting state must live
     * in fields, never in widgets.
     */
    private void render() {
        JPanel root = new JPanel(new BorderLayout()) {
            @Override protected void paintComponent(Graphics graphics) {
                Graphics2D g = (Graphics2D) graphics.create();
                g.setPaint(new GradientPaint(0, 0, new Color(35, 37, 30), 0, getHeight(), new Color(23, 26, 23)));
                g.fillRect(0, 0, getWidth(), getHeight());
                g.dispose();
            }
        };
        root.setBorder(new AbstractBorder() {
            @Override public Insets getBorderInsets(Component component, Insets insets) {
                // The margin between frame edge and the rounded window grows with frame size.
                // Horizontally it is (width − 1060) / 3, clamped to 14..64. Vertically it is
                // (height − 610) / 2, clamped to 12..55. At 1280×720: (220 / 3 = 73) → 64 and (110
                // / 2) = 55. At 1100×650: 13 → 14 and 20.
                int horizontal = Math.max(14, Math.min(64, (component.getWidth() - 1060) / 3));
                int vertical = Math.max(12, Math.min(55, (component.getHeight() - 610) / 2));
                insets.set(vertical, horizontal, vertical, horizontal);
                return insets;
            }
        });
        JPanel window = new PanelSurface(new BorderLayout(), BG, 15, true);
        window.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        JPanel chrome = new JPanel(new BorderLayout());
        chrome.setOpaque(false);
        chrome.add(windowBar(), BorderLayout.NORTH);
        chrome.add(header(), BorderLayout.SOUTH);
        window.add(chrome, BorderLayout.NORTH);
        JPanel body = new JPanel(new BorderLayout(13, 0));
        body.setOpaque(false);
        body.setBorder(BorderFactory.createEmptyBorder(5, 13, 8, 7));
        body.add(dossier(), BorderLayout.WEST);
        body.add(radio(), BorderLayout.EAST);
        // The dossier and radio side panels are rebuilt for every page; only the centre changes
        // with the page.
        JComponent content = switch (page) {
            case OVERVIEW -> overview();
            case SERVERS -> serverPage();
            case WORKSHOP -> workshopPage();
            case SAVES -> savesPage();
            case STORE -> catalog(true);
            case NEWS -> catalog(false);
        };
        body.add(content, BorderLayout.CENTER);
        window.add(body, BorderLayout.CENTER);
        window.add(resizeGrip(), BorderLayout.SOUTH);
        root.add(window);
        // An open list or menu of the old tree is closed first: the chooser's list sits in the
        // layered pane and would take itself out of it while the old pane is being removed.
        MenuSelectionManager.defaultManager().clearSelectedPath();
        // Replacing the content pane needs revalidate and repaint, or the new tree would not be
        // laid out or drawn until the next resize.
        frame.setContentPane(root);
        frame.revalidate();
        frame.repaint();
    }

    /**
     * Stands in for the native title bar, which the undecorated frame lacks. The three coloured
     * dots are plain labels with no action; the buttons on the right minimize, maximize and close.
     */
    private JComponent windowBar() {
        JPanel bar = new JPanel(new BorderLayout());
        bar.setBackground(new Color(60, 63, 49));
        bar.setBorder(BorderFactory.createEmptyBorder(1, 9, 1, 8));
        JPanel lights = flow(3);
        lights.add(label("●", 12, new Color(221, 112, 88), false));
        lights.add(label("●", 12, new Color(215, 178, 71), false));
        lights.add(label("●", 12, new Color(119, 180, 91), false));
        bar.add(lights, BorderLayout.WEST);
        JPanel controls = flow(1);
        controls.add(chromeButton("−", t("Згорнути", "Minimize"), () -> frame.setState(Frame.ICONIFIED)));
        controls.add(chromeButton("□", t("Розгорнути", "Maximize"), this::toggleMaximize));
        controls.add(chromeButton("×", t("Закрити", "Close"), frame::dispose));
        bar.add(controls, BorderLayout.EAST);
        MouseAdapter dragging = new MouseAdapter() {
            private Point press;

            // The press point is converted from the bar to the frame. Dragging keeps that point
            // under the cursor by setting the frame location to the screen position minus it.
            @Override public void mousePressed(MouseEvent event) { press = SwingUtilities.convertPoint(bar, event.getPoint(), frame); }

            @Override public void mouseDragged(MouseEvent event) {
                // Moving is ignored while the frame is maximized, so a drag cannot pull a
                // maximized window out of place.
                if (press != null && (frame.getExtendedState() & Frame.MAXIMIZED_BOTH) == 0) {
                    Point screen = event.getLocationOnScreen();
                    frame.setLocation(screen.x - press.x, screen.y - press.y);
                }
            }

            @Override public void mouseClicked(MouseEvent event) {
                // A double-click on the bar behaves like the maximize button.
                if (event.getClickCount() == 2) toggleMaximize();
            }
        };
        bar.addMouseListener(dragging);
        bar.addMouseMotionListener(dragging);
        return bar;
    }

    /**
     * The glyph alone says nothing to assistive technology, so the tooltip text doubles as the
     * accessible name.
     */
    private JButton chromeButton(String text, String tooltip, Runnable action) {
        StyledButton button = new StyledButton(text, false, true);
        button.setBorder(BorderFactory.createEmptyBorder(1, 7, 1, 7));
        button.setToolTipText(tooltip);
        button.getAccessibleContext().setAccessibleName(tooltip);
        button.addActionListener(event -> action.run());
        return button;
    }

    /**
     * Sets or clears only the MAXIMIZED_BOTH bits and leaves the other state bits alone. For
     * example, state 0 becomes 6 and state 6 becomes 0.
     */
    private void toggleMaximize() {
        int state = frame.getExtendedState();
        frame.setExtendedState((state & Frame.MAXIMIZED_BOTH) == 0
                ? state | Frame.MAXIMIZED_BOTH : state & ~Frame.MAXIMIZED_BOTH);
    }

    private JComponent resizeGrip() {
        JPanel row = new JPanel(new BorderLayout());
        row.setOpaque(false);
        JLabel grip = label("◢", 10, BORDER, false);
        grip.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
        // Drags measure from where the press happened and from the frame size at that moment,
        // rather than adding small steps, so rounding errors do not build up.
        MouseAdapter resize = new MouseAdapter() {
            private Point origin;
            private Dimension base;

            @Override public void mousePressed(MouseEvent event) {
                origin = event.getLocationOnScreen();
                base = frame.getSize();
            }

            @Override public void mouseDragged(MouseEvent event) {
                if (origin != null && (frame.getExtendedState() & Frame.MAXIMIZED_BOTH) == 0) {
                    Point screen = event.getLocationOnScreen();
                    Dimension minimum = frame.getMinimumSize();
                    // The new size is the start size plus the pointer offset, never below the
                    // minimum. From 1280×720, a drag of (−300, −100) gives 980×620, which is
                    // clamped to 1060×650.
                    frame.setSize(Math.max(minimum.width, base.width + screen.x - origin.x),
                            Math.max(minimum.height, base.height + screen.y - origin.y));
                }
            }
        };
        grip.addMouseListener(resize);
        grip.addMouseMotionListener(resize);
        row.add(grip, BorderLayout.EAST);
        return row;
    }

    private JComponent header() {
        JPanel top = new PanelSurface(new BorderLayout(6, 0), new Color(41, 44, 34), 10, false);
        top.setBorder(BorderFactory.createEmptyBorder(8, 13, 8, 11));
        JPanel title = column();
        title.add(label("◉  PLAY-GAME · PROJECT ZOMBOID", 13, INK, true));
        title.add(label("     93.2 FM KNOX EMERGENCY", 10, MUTED, false));
        top.add(title, BorderLayout.WEST);

        JPanel nav = new JPanel(new FlowLayout(FlowLayout.LEADING, 2, 0));
        nav.setOpaque(false);
        PanelSurface tabs = new PanelSurface(new FlowLayout(FlowLayout.CENTER, 2, 2), new Color(31, 33, 26), 24, false);
        tabs.setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));
        // One tab per Page. Only the current page's tab is active, and a click goes through go()
        // so the filter resets and the query rules apply.
        for (Page value : Page.values()) {
            StyledButton tab = new StyledButton(name(value), value == page, true);
            tab.setBorder(BorderFactory.createEmptyBorder(5, 11, 5, 11));
            tab.addActionListener(event -> go(value));
            tabs.add(tab);
        }
        nav.add(tabs);
        top.add(nav, BorderLayout.CENTER);

        JPanel tools = flow(4);
        // The button is built with a no-op action first, because the menu listener needs the
        // button as its anchor. The listener then replaces the language, applies it to Swing,
        // saves it and rebuilds the UI in the new language.
        JButton language = button(DesktopGameLanguage.code(this.language), () -> {}, false);
        language.addActionListener(event -> this.language.showMenu(language, selected -> {
            this.language = selected;
            this.language.applyToSwing();
            DesktopGameLanguage.save(settings, this.language);
            render();
        }, true));
        tools.add(language);
        // Shows the signed-in name when there is one. In both states the button runs profile(),
        // which decides between signing in, cancelling and the account menu.
        tools.add(button(identity == null ? t("Увійти · IC5", "Sign in · IC5") : identity.name(),
                this::profile, false));
        top.add(tools, BorderLayout.EAST);
        return top;
    }

    /**
     * A left-hand card with art and a paper note. It is wider on the overview page (315 against
     * 271) and its art is taller (326 against 307). The note's text depends on sign-in state and
     * on whether the account has character data.
     */
    private JComponent dossier() {
        Color metal = new Color(123, 99, 63);
        JPanel card = new PanelSurface(new BorderLayout(), metal, 23, true);
        card.setBorder(BorderFactory.createEmptyBorder(7, 8, 13, 8));
        card.setPreferredSize(new Dimension(page == Page.OVERVIEW ? 315 : 271, 10));
        card.add(new Art(dossierArt, page == Page.OVERVIEW ? 326 : 307), BorderLayout.NORTH);
        JPanel paper = new PanelSurface(new BorderLayout(0, 8), PAPER, 9, false);
        paper.setBorder(BorderFactory.createEmptyBorder(7, 16, 12, 16));
        JPanel text = column();
        ZomboidAccount.Character character = account == null ? null : account.character();
        // The title prefers the character name from the account, then the signed-in name, then the
        // guest label.
        text.add(label(character != null ? character.name()
                : identity == null ? t("ДОСЬЄ ВИЖИВШОГО · ГІСТЬ", "SURVIVOR DOSSIER · GUEST") : identity.name(), 14,
                new Color(113, 51, 34), true));
        text.add(label("KNOX COUNTY", 10, new Color(124, 69, 49), true));
        text.add(Box.createVerticalStrut(9));
        JSeparator separator = new JSeparator();
        separator.setForeground(new Color(150, 130, 94));
        separator.setBackground(new Color(194, 177, 139));
        separator.setMaximumSize(new Dimension(Integer.MAX_VALUE, 2));
        separator.setAlignmentX(Component.LEFT_ALIGNMENT);
        text.add(separator);
        text.add(Box.createVerticalStrut(9));
        // Three cases: not signed in; signed in but no character yet, either because the account
        // has not loaded or it has no character; or hours and kills from the character.
        JTextArea details = paragraph(identity == null
                ? t("Увійди, щоб відкрити свій профіль.", "Sign in to open your survivor profile.")
                : character == null ? t("Сервер ще не передав дані персонажа.",
                "No character data from the server yet.")
                : t("Годин виживання", "Hours survived") + " · " + character.hours()
                + "   " + t("Зомбі", "Kills") + " · " + character.kills(), DARK);
        details.setFont(details.getFont().deriveFont(Font.ITALIC));
        text.add(details);
        paper.add(text, BorderLayout.CENTER);
        JPanel links = flow(5);
        StyledButton profile = new StyledButton(t("Профіль IC5", "IC5 profile"), false, false, true);
        profile.addActionListener(event -> profile());
        StyledButton saves = new StyledButton(t("Сейви", "Saves"), false, false, true);
        saves.addActionListener(event -> go(Page.SAVES));
        links.add(profile);
        links.add(saves);
        paper.add(links, BorderLayout.SOUTH);
        card.add(paper, BorderLayout.CENTER);
        return card;
    }

    /**
     * The right-hand card with a server chooser, the play button and folder, mod and store
     * shortcuts.
     */
    private JComponent radio() {
        JPanel card = new PanelSurface(new BorderLayout(0, 5), SURFACE, 12, true);
        card.setBorder(BorderFactory.createEmptyBorder(1, 2, 5, 2));
        card.setPreferredSize(new Dimension(250, 10));
        card.add(new Art(radio, 226), BorderLayout.NORTH);
        JPanel info = column();
        info.setBorder(BorderFactory.createEmptyBorder(5, 13, 3, 13));
        info.add(label("STEAM · PROJECT ZOMBOID", 12, INK, true));
        info.add(Box.createVerticalStrut(7));
        // The combo box gets a snapshot of the list. Because render() rebuilds it, a newly added
        // server appears after the next render.
        JComboBox<DesktopProject.Server> chooser = new JComboBox<>(servers.toArray(DesktopProject.Server[]::new));
        chooser.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean selectedServer, boolean focused) {
                // Servers are shown by name, and the null entry shows the no-server text. Colours
                // are set for each cell so the popup matches the palette.
                Component component = super.getListCellRendererComponent(list,
                        value instanceof DesktopProject.Server server ? server.name()
                                : t("Сервер не вибрано", "No server selected"), index, selectedServer, focused);
                component.setBackground(selectedServer ? AMBER : SURFACE);
                component.setForeground(selectedServer ? DARK : INK);
                return component;
            }
        });
        // The selection is set before the listener is attached, so filling the box does not call
        // select(). The candidate != selected check stops a loop, since select() renders and
        // builds a new box.
        chooser.setSelectedItem(selected);
        chooser.setToolTipText(selected == null ? t("Сервер не вибрано", "No server selected")
                : selected.address());
        chooser.setBackground(SURFACE);
        chooser.setForeground(INK);
        chooser.setMaximumSize(new Dimension(250, 31));
        chooser.setAlignmentX(Component.LEFT_ALIGNMENT);
        chooser.addActionListener(event -> {
            if (chooser.getSelectedItem() instanceof DesktopProject.Server candidate
                    && candidate != selected) select(candidate);
        });
        info.add(chooser);
        info.add(Box.createVerticalStrut(10));
        info.add(label(selected == null ? t("Сервер ще не вибрано", "No server selected")
                : selected.address(), 12, MUTED, false));
        info.add(Box.createVerticalGlue());
        card.add(info, BorderLayout.CENTER);
        JPanel actions = column();
        actions.setBorder(BorderFactory.createEmptyBorder(4, 13, 7, 13));
        JButton play = button("▶ " + t("ВИЙТИ В ЗОНУ", "ENTER THE ZONE"), this::play, true);
        play.setFont(play.getFont().deriveFont(Font.BOLD, 15));
        play.setPreferredSize(new Dimension(210, 51));
        play.setMaximumSize(new Dimension(Integer.MAX_VALUE, 51));
        actions.add(play);
        actions.add(Box.createVerticalStrut(16));
        JPanel gameFolderRow = new JPanel(new BorderLayout(5, 0));
        gameFolderRow.setOpaque(false);
        gameFolderRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        StyledButton folder = new StyledButton(t("Папка гри", "Game folder"), false, false);
        folder.setFont(folder.getFont().deriveFont(11f));
        folder.addActionListener(event -> openGameFolder());
        gameFolderRow.add(folder, BorderLayout.WEST);
        StyledButton checkMods = new StyledButton(t("Перевірити моди", "Check mods"), false, false);
        checkMods.setFont(checkMods.getFont().deriveFont(11f));
        checkMods.setBorder(BorderFactory.createEmptyBorder(5, 4, 5, 4));
        // Switches to the workshop page first, so the check's status text and per-mod results
        // appear where the user is looking.
        checkMods.addActionListener(event -> {
            go(Page.WORKSHOP);
            checkWorkshop();
        });
        gameFolderRow.add(checkMods, BorderLayout.CENTER);
        actions.add(gameFolderRow);
        actions.add(Box.createVerticalStrut(4));
        JButton store = button(name(Page.STORE), () -> go(Page.STORE), false);
        store.setMaximumSize(new Dimension(Integer.MAX_VALUE, store.getPreferredSize().height));
        actions.add(store);
        card.add(actions, BorderLayout.SOUTH);
        return card;
    }

    /**
     * A large faded street picture with the title, external links, the server row and a one-line
     * broadcast strip.
     */
    private JComponent overview() {
        JPanel panel = new PanelSurface(new BorderLayout(0, 0), new Color(33, 36, 27), 10, false);
        panel.add(new Art(street, 282, true), BorderLayout.CENTER);
        JPanel copy = column();
        copy.setBorder(BorderFactory.createEmptyBorder(1, 15, 7, 12));
        // A configured project provides its own title. Otherwise a fixed game title is shown.
        copy.add(heading(project.configured() ? project.title() : "PROJECT ZOMBOID · BUILD 42", 29,
                new Color(236, 215, 153)));
        copy.add(label(t("Лаунчер спільноти PLAY-GAME", "PLAY-GAME community launcher"), 13, MUTED, false));
        copy.add(Box.createVerticalStrut(5));
        JPanel links = flow(4);
        links.add(button("Steam", () -> open(URI.create("https://store.steampowered.com/app/108600/")), false));
        links.add(button("Steam Workshop", () -> go(Page.WORKSHOP), false));
        links.add(button("Knox County", () -> go(Page.SERVERS), false));
        copy.add(links);
        copy.add(Box.createVerticalStrut(5));
        if (!project.subtitle().isBlank()) copy.add(paragraph(project.subtitle(), MUTED));
        // With no server, the row explains how to add one and its button opens the server page.
        // Otherwise it shows the address, with the last query result appended when there is one,
        // and a copy button.
        copy.add(row(t("Ігровий сервер", "Game server"), selected == null
                ? t("Сервер ще не вибрано. Можна додати адресу host:port.",
                "No server selected. You can add a host:port address.")
                        : selected.address() + (serverStatus.isBlank() ? "" : " · " + serverStatus),
                selected == null ? t("Обрати сервер", "Choose server") : t("Копіювати IP", "Copy address"),
                selected == null ? () -> go(Page.SERVERS) : this::copyAddress, false));
        copy.add(Box.createVerticalStrut(8));
        JPanel broadcast = new PanelSurface(new BorderLayout(), new Color(53, 48, 31), 10, false);
        broadcast.setBorder(BorderFactory.createEmptyBorder(7, 8, 7, 8));
        List<DesktopProject.Entry> entries = project.entries(false);
        // A pending status message takes priority. Then comes the first news entry's name, and
        // with no entries a fixed on-air label.
        broadcast.add(label(!status.isBlank() ? status : entries.isEmpty()
                ? t("Ефір · Новини Project Zomboid", "On air · Project Zomboid news")
                        : t("Ефір · ", "On air · ") + entries.get(0).name(), 12, AMBER, false),
                BorderLayout.CENTER);
        broadcast.setAlignmentX(Component.LEFT_ALIGNMENT);
        copy.add(broadcast);
        panel.add(copy, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Lists servers under a category filter. There are three layouts: sample rows for a project
     * with no servers, an empty-state row pointing to the builder, or the real list.
     */
    private JComponent serverPage() {
        JPanel list = column();
        JPanel filters = flow(5);
        String[] keys = {"", "PVE", "RP", "PVP"};
        String[] names = {t("Усі сервери", "All servers"), "Hardcore PvE", "Knox RP", "PvP"};
        for (int index = 0; index < keys.length; index++) {
            String key = keys[index];
            // Each filter button stores its key and re-renders. The button whose key equals the
            // current filter is drawn active.
            filters.add(button(names[index], () -> { filter = key; render(); }, filter.equals(key)));
        }
        // promotions.attach receives the built button and returns the component to add.
        filters.add(promotions.attach(new StyledButton(t("Реклама", "Sponsored"), false, false)));
        list.add(filters);

        // Categories are compared exactly, so only the keys PVE, RP and PVP written by addServer
        // match the filter buttons.
        List<DesktopProject.Server> visible = servers.stream()
                .filter(server -> filter.isBlank() || server.category().equals(filter)).toList();
        // Sample rows appear only when no servers exist at all and the project is not configured.
        // Each sample's button opens the add-server dialog. The PVE sample is highlighted.
        boolean designExamples = servers.isEmpty() && !project.configured();
        if (designExamples) {
            for (String[] example : List.of(
        new String[] {"PVE", "Muldraugh Hardcore #1", t("Хардкорне виживання · рідкісний лут", "Hardcore survival · rare loot")},
        new String[] {"RP", "Louisville Knox RP #2", t("Рольовий сервер · фракції й торгівля", "Roleplay server · factions and trade")},
        new String[] {"PVP", "West Point PvP & Horde #3", t("Орди, рейди й конвої", "Hordes, raids and convoys")})) {
                // The category filter applies to samples too, so choosing RP leaves only the RP
                // example.
                if (!filter.isBlank() && !filter.equals(example[0])) continue;
                list.add(row(example[1], example[2], t("Додати адресу", "Add address"), this::addServer,
                        example[0].equals("PVE")));
                list.add(Box.createVerticalStrut(10));
            }
        } else if (visible.isEmpty()) {
            list.add(row(t("Серверів немає", "No servers"), t("Додай адресу host:port або налаштуй сервер у конструкторі.",
                    "Add a host:port address or configure a server in the builder."), t("Конструктор", "Builder"),
                    () -> open(BUILDER), false));
        }
        for (DesktopProject.Server server : visible) {
            boolean active = server.equals(selected);
            String detail = server.address();
            // The query result is appended only for the selected row, because serverStatus always
            // belongs to the selected server.
            if (active && !serverStatus.isBlank()) detail += "  ·  " + serverStatus;
            list.add(row(server.name(), detail, active ? t("✓ Обрано", "✓ Selected") : t("Обрати", "Select"),
                    () -> select(server), active));
            list.add(Box.createVerticalStrut(8));
        }
        JPanel actions = flow(5);
        if (selected != null) {
            actions.add(button(t("Копіювати IP", "Copy address"), this::copyAddress, false));
            // Refresh is offered only when a query port was given, since queryServer does nothing
            // without one.
            if (selected.queryPort() > 0) actions.add(button(t("Оновити пінг", "Refresh ping"), this::queryServer, false));
        }
        return section(t("Сервери виживання · Knox County", "Survival servers · Knox County"),
                designExamples ? t("Приклади серверів · додай власну адресу для гри.",
                        "Server examples · add your own address to play.")
                        : t("Обери сервер або додай власну адресу.", "Choose a server or add your own address."),
                button(t("＋ Додати IP", "＋ Add address"), this::addServer, false), list, actions);
    }

    /**
     * Shows each workshop ID of the selected server, and whether its mod.info was found in the
     * workshop folder. Sample rows appear instead when nothing is selected and the project is not
     * configured.
     */
    private JComponent workshopPage() {
        JPanel list = column();
        // IDs are taken from the server's free-form mods text by workshopIds; with no server the
        // list is empty.
        List<String> mods = workshopIds(selected == null ? "" : selected.mods());
        boolean designExamples = selected == null && !project.configured();
        if (designExamples) {
            list.add(row("Knox Core Survival Pack", t("Приклад основного модпака", "Example core modpack"),
                    t("Workshop", "Workshop"), () -> open(WORKSHOP), true));
            list.add(Box.createVerticalStrut(8));
            list.add(row(t("Автопарк і причепи", "Vehicles and trailers"), t("Приклад категорії транспорту.",
                    "Example vehicle category."), t("Workshop", "Workshop"), () -> open(WORKSHOP), false));
            list.add(Box.createVerticalStrut(8));
            list.add(row(t("Тактичний HUD і мапа Нокс", "Tactical HUD and Knox map"),
                    t("Приклад категорії інтерфейсу.", "Example interface category."), t("Workshop", "Workshop"),
                    () -> open(WORKSHOP), false));
        } else if (mods.isEmpty()) {
            list.add(row(t("Моди Steam Workshop", "Steam Workshop mods"),
                    t("Для обраного сервера ще не задано Workshop ID.", "No Workshop IDs have been configured for the selected server."),
                    "Steam Workshop", () -> open(WORKSHOP), false));
        }
        for (String id : mods) {
            boolean available = foundWorkshopMods.contains(id);
            // Only found IDs are drawn highlighted. The row button opens that item's workshop page
            // built from the numeric ID.
            list.add(row("Workshop #" + id, available ? t("Знайдено mod.info", "mod.info found")
                    : t("Переглянь мод і підпишись у Steam.", "View the mod and subscribe in Steam."),
                    t("Відкрити", "Open"), () -> open(URI.create("https://steamcommunity.com/sharedfiles/filedetails/?id=" + id)),
                    available));
            list.add(Box.createVerticalStrut(8));
        }
        JPanel actions = flow(4);
        actions.add(button(t("Папка Workshop", "Workshop folder"), this::chooseWorkshopFolder, false));
        actions.add(button(t("Перевірити моди", "Check mods"), this::checkWorkshop, false));
        // Any status message, for instance the found/total count of the last check, replaces the
        // usual description.
        return section(t("Моди Steam Workshop", "Steam Workshop mods"), status.isBlank()
                ? designExamples ? t("Приклади модпаків · підписки керуються у Steam.",
                        "Modpack examples · subscriptions are managed in Steam.")
                        : t("Моди для обраного сервера.", "Mods for the selected server.") : status,
                button(t("Відкрити Workshop", "Open Workshop"), () -> open(WORKSHOP), false), list, actions);
    }

    /**
     * Switches between local ZIP backups and the IC5 cloud listing. The header button and the
     * footer change with the tab.
     */
    private JComponent savesPage() {
        JPanel list = column();
        JPanel switcher = flow(5);
        switcher.add(button(t("Локальні сейви", "Local saves"), () -> { cloudTab = false; render(); }, !cloudTab));
        switcher.add(button(t("Хмара IC5", "IC5 cloud"), this::loadCloud, cloudTab));
        list.add(switcher);
        list.add(Box.createVerticalStrut(7));

        // Cloud rows need both the tab and an identity. A null or empty listing shows a hint row,
        // and each archive opens cloudActions.
        if (cloudTab && identity != null) {
            if (cloudListing == null || cloudListing.archives().isEmpty()) {
                list.add(row(t("Хмарні копії", "Cloud backups"),
                        t("Вибери локальний ZIP і збережи його в IC5.", "Choose a local ZIP and save it to IC5."),
                        "", null, false));
            } else for (ZomboidCloudClient.Archive archive : cloudListing.archives()) {
                list.add(row(archive.toString(), t("Приватна копія IC5", "Private IC5 backup"),
                        t("Відкрити", "Open"), () -> cloudActions(archive), false));
                list.add(Box.createVerticalStrut(8));
            }
        } else {
            // Local backups come from backupFiles, newest first. Each row restores through
            // restore(), and with none a hint row suggests making the first one.
            List<Path> files = backupFiles();
            if (files.isEmpty()) list.add(row(t("Локальні резервні копії", "Local backups"),
                    t("Обери папку світу, щоб зберегти першу копію.", "Choose a world folder to create the first backup."),
                    "", null, false));
            for (Path backup : files) {
                list.add(row(backup.getFileName().toString(), t("ZIP-копія світу", "World ZIP backup"),
                        t("Відновити", "Restore"), () -> restore(backup), false));
                list.add(Box.createVerticalStrut(8));
            }
        }

        JPanel footer = flow(4);
        if (cloudTab) {
            footer.add(button(t("Оновити список", "Refresh list"), this::loadCloud, false));
            // Byte counts are shown in MiB with one decimal place, using the root locale so the
            // decimal mark is always a dot. For example, used 52 428 800 and quota 536 870 912
            // show "50.0 / 512.0 MiB".
            if (cloudListing != null) footer.add(label(String.format(Locale.ROOT, "%.1f / %.1f MiB",
                    cloudListing.used() / 1_048_576.0, cloudListing.quota() / 1_048_576.0), 12, MUTED, false));
        } else {
            // Creates the backup folder if needed before opening it, so the button works before
            // any backup exists.
            footer.add(button(t("Відкрити копії", "Open backups"), () -> work(() -> {
                SystemOpen.folder(Files.createDirectories(backups));
                return null;
            }), false));
        }
        return section(t("Сейви й персонажі", "Saves and characters"), cloudTab
                        ? t("Приватні копії IC5 · до 128 МіБ на ZIP і 512 МіБ після розпакування",
                                "Private IC5 backups · 128 MiB ZIP and 512 MiB uncompressed")
                        : t("Резервні копії локальних світів і даних персонажів.", "Backups of local worlds and character data."),
                cloudTab ? button(t("Завантажити в IC5", "Upload to IC5"), this::uploadCloud, false)
                        : button(t("＋ Створити бекап", "＋ New backup"), this::backup, false), list, footer);
    }

    /**
     * Signing in is a precondition: without an identity this starts profile() instead. The listing
     * comes back through work(), whose done() stores it in cloudListing and re-renders.
     */
    private void loadCloud() {
        if (busy) return;
        if (identity == null) {
            profile();
            return;
        }
        cloudTab = true;
        ZomboidCloudClient client = new ZomboidCloudClient(identity);
        work(client::list);
    }

    /**
     * Only existing local ZIPs can be uploaded. The chooser preselects the newest, and after
     * uploading the worker lists again, so the page shows the new archive and the quota in one
     * step.
     */
    private void uploadCloud() {
        if (busy || identity == null) return;
        List<Path> files = backupFiles();
        if (files.isEmpty()) {
            notice(t("Спершу створи локальний ZIP-бекап.", "Create a local ZIP backup first."));
            return;
        }
        Path chosen = (Path) JOptionPane.showInputDialog(frame,
                t("Яку копію зберегти в IC5?", "Choose a backup to keep in IC5."),
                "IC5", JOptionPane.PLAIN_MESSAGE, null, files.toArray(), files.get(0));
        if (chosen == null) return;
        ZomboidCloudClient client = new ZomboidCloudClient(identity);
        work(() -> {
            client.upload(chosen);
            return client.list();
        });
    }

    /**
     * Choice 0 restores the archive into a folder the user picks. Choice 1 deletes it after a
     * yes/no confirmation and then refreshes the listing. Close, or dismissing the dialog (−1),
     * does nothing.
     */
    private void cloudActions(ZomboidCloudClient.Archive archive) {
        if (busy || identity == null) return;
        ZomboidCloudClient client = new ZomboidCloudClient(identity);
        Object[] options = {t("Відновити", "Restore"), t("Видалити з IC5", "Delete from IC5"),
                t("Закрити", "Close")};
        int choice = JOptionPane.showOptionDialog(frame, archive.toString(), "IC5",
                JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
        if (choice == 0) {
            Path destination = chooseDirectory(t("Вибери місце для відновленої копії",
                    "Choose where to restore a copy"), home);
            if (destination != null) work(() -> client.restore(archive, destination));
        } else if (choice == 1 && JOptionPane.showConfirmDialog(frame,
                t("Видалити цей ZIP із хмари?", "Delete this ZIP from the cloud?"), "IC5",
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            work(() -> {
                client.delete(archive);
                return client.list();
            });
        }
    }

    /**
     * A shared builder for the store page (store = true) and the news page. It uses the project's
     * entries for that kind, plus account credit and purchase links on the store page.
     */
    private JComponent catalog(boolean store) {
        JPanel list = column();
        List<DesktopProject.Entry> entries = project.entries(store);
        if (store) {
            list.add(new Art(supply, 120));
            // The credit row appears only with credit lines loaded. Its button is omitted when the
            // account has no credit page, because row() adds no button for a null action.
            if (account != null && !account.credit().isEmpty()) {
                list.add(row(t("Кредит акаунта IC5", "IC5 account credit"), String.join(" · ", account.credit()),
                        t("Відкрити рахунок", "Open account"),
                        account.creditPage() == null ? null : () -> open(account.creditPage()), true));
                list.add(Box.createVerticalStrut(7));
            }
        }
        // The fallback target is whatever the project returns for a built-in default URI. Entries
        // without their own URL, and the empty-state row, open it.
        URI source = store ? project.store(FORUM.resolve("store/")) : project.forum(NEWS);
        if (entries.isEmpty()) list.add(row(store ? t("Товари проєкту", "Project products")
                        : t("Новини гри", "Game news"),
                store ? t("Товари додаються через конструктор.", "Products are configured in the builder.")
                        : t("Офіційні новини та оновлення Project Zomboid.", "Official Project Zomboid news and updates."),
                store ? t("Магазин", "Store") : t("Читати", "Read"), () -> open(source), false));
        for (DesktopProject.Entry entry : entries) {
            list.add(row(entry.name(), entry.detail(), t("Відкрити", "Open"),
                    () -> open(entry.url() == null ? source : entry.url()), false));
            list.add(Box.createVerticalStrut(8));
        }
        JPanel buttons = flow(4);
        buttons.add(button(store ? t("Відкрити магазин", "Open store") : t("Відкрити форум", "Open forum"),
                () -> open(store ? source : project.forum(FORUM)), false));
        if (store) {
            // With an identity the store offers a balance refresh. Without one it offers sign-in.
            if (account != null && account.purchases() != null) buttons.add(button(
                    t("Мої покупки IC5", "My IC5 purchases"), () -> open(account.purchases()), false));
            if (identity != null) {
                buttons.add(button(t("Оновити баланс", "Refresh balance"), this::refreshAccount, false));
            } else {
                buttons.add(button(t("Увійти · IC5", "Sign in · IC5"), this::profile, false));
            }
        }
        return section(store ? t("Постачання Зони · Магазин IC5", "Zone supplies · IC5 store")
                : t("Новини та ефір · Project Zomboid", "News and broadcasts · Project Zomboid"),
                store ? t("Пропозиції спільноти Play-Game.", "Offers from the Play-Game community.")
                : t("Оголошення спільноти та оновлення гри.", "Community announcements and game updates."),
                button(store ? t("Магазин IC5", "IC5 store") : t("Новини гри", "Game news"), () -> open(store ? source : NEWS), false),
                list, buttons);
    }

    /** A titled rounded card with a pinned header/footer and scrollable body. */
    private JComponent section(String title, String description, JButton trailing, JPanel body, JPanel footer) {
        // The title and description sit above a scrolling body, and the footer stays below it.
        JPanel card = plate(new BorderLayout(0, 10), PANEL, 13);
        JPanel head = new JPanel(new BorderLayout(8, 2));
        head.setOpaque(false);
        JPanel text = column();
        text.add(heading(title, 22, INK));
        text.add(paragraph(description, MUTED));
        head.add(text, BorderLayout.CENTER);
        head.add(trailing, BorderLayout.EAST);
        card.add(head, BorderLayout.NORTH);
        // Trailing glue keeps rows packed at the top when the list is shorter than the viewport.
        body.add(Box.createVerticalGlue());
        // Horizontal scrolling is turned off so the body is sized to the viewport width. This lets
        // line-wrapping paragraphs wrap instead of widening the card.
        JScrollPane scroll = new JScrollPane(body, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(PANEL);
        scroll.getVerticalScrollBar().setUnitIncrement(18);
        card.add(scroll, BorderLayout.CENTER);
        card.add(footer, BorderLayout.SOUTH);
        return card;
    }

    /**
     * A list row with a title, an optional detail and an optional button. A null run adds no
     * button, and highlighted rows get an amber outline and an active button.
     */
    private JComponent row(String title, String detail, String action, Runnable run, boolean selected) {
        JPanel row = plate(new BorderLayout(10, 2), selected ? new Color(64, 55, 35) : SURFACE, 10);
        if (selected) row.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(AMBER),
                BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        JPanel text = column();
        text.add(label(title, 15, selected ? AMBER : INK, true));
        if (!detail.isBlank()) text.add(paragraph(detail, MUTED));
        row.add(text, BorderLayout.CENTER);
        if (run != null) row.add(button(action, run, selected), BorderLayout.EAST);
        // The maximum height is capped a little above the preferred height, so the column's
        // BoxLayout cannot stretch rows when there is spare space.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height + 12));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        return row;
    }

    private record QueryResult(DesktopProject.Server server, String detail) {}

    /**
     * Saves the choice by address. It clears the status text and mod results of the previous
     * server, re-renders and starts a query for the new one.
     */
    private void select(DesktopProject.Server server) {
        selected = server;
        settings.put("selected", server.address());
        serverStatus = "";
        status = "";
        foundWorkshopMods = Set.of();
        render();
        queryServer();
    }

    static boolean address(String value) {
        Matcher match = ENDPOINT.matcher(value);
        // For example, "example.org:16261" passes, while "a..b:1", "host.:1", "host:0" and
        // "host:70000" fail.
        return match.matches() && !match.group(1).contains("..") && !match.group(1).endsWith(".") && port(match.group(2)) > 0;
    }

    /**
     * Returns 0 for anything that is not a number from 1 to 65535, including the empty string.
     * Callers treat 0 as "no port", for example no query port.
     */
    private static int port(String value) {
        try {
            int parsed = Integer.parseInt(value);
            return parsed >= 1 && parsed <= 65535 ? parsed : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Writes the five-field row the constructor parses back. Names with a tab or newline would
     * break this format, and addServer rejects control characters for that reason.
     */
    private static String serverRow(DesktopProject.Server server) {
        return String.join("\t", server.name(), server.address(), server.category(),
                Integer.toString(server.queryPort()), server.mods());
    }

    /**
     * Asks for a name, a host:port, an optional query port and a category. It validates and
     * deduplicates the entry, appends it to the saved list and selects it.
     */
    private void addServer() {
        // The cap counts project servers too, so a project with 20 servers leaves no room for user
        // entries.
        if (servers.size() >= 20) {
            notice(t("До 20 серверів.", "Up to 20 servers."));
            return;
        }
        JTextField name = new JTextField(22);
        JTextField address = new JTextField(22);
        JTextField query = new JTextField(10);
        JComboBox<String> category = new JComboBox<>(new String[] {"PvE", "RP", "PvP"});
        JPanel form = new JPanel(new GridLayout(0, 2, 8, 6));
        form.add(new JLabel(t("Назва", "Name"))); form.add(name);
        form.add(new JLabel("host:port")); form.add(address);
        form.add(new JLabel(t("Query-порт (необов’язково)", "Query port (optional)"))); form.add(query);
        form.add(new JLabel(t("Категорія", "Category"))); form.add(category);
        if (JOptionPane.showConfirmDialog(frame, form, t("Додати сервер", "Add server"),
                JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        // The address is trimmed and lowercased before validation and storage, so the duplicate
        // check and the saved form agree.
        String endpoint = address.getText().trim().toLowerCase(Locale.ROOT);
        String serverName = name.getText().trim();
        String queryPort = query.getText().trim();
        // The name must be at most 60 characters with no control characters. The query port is
        // either empty (stored as 0, so no queries) or one to five digits in the 1..65535 range.
        if (!address(endpoint) || serverName.length() > 60 || serverName.chars().anyMatch(Character::isISOControl)
                || !(queryPort.isEmpty() || queryPort.matches("[0-9]{1,5}") && port(queryPort) != 0)) {
            notice(t("Перевір назву, адресу й Query-порт.", "Check the name, address and query port."));
            return;
        }
        if (servers.stream().anyMatch(server -> server.address().equalsIgnoreCase(endpoint))) {
            notice(t("Такий сервер уже збережено.", "This server is already saved."));
            return;
        }
        // An empty name falls back to the address. The category combo shows mixed-case labels; the
        // selected index picks the matching uppercase key that the filters compare against.
        DesktopProject.Server created = new DesktopProject.Server(serverName.isEmpty() ? endpoint : serverName,
                endpoint, (new String[] {"PVE", "RP", "PVP"})[category.getSelectedIndex()], port(queryPort), "");
        String saved = settings.get("servers", "");
        String encoded = saved.isEmpty() ? serverRow(created) : saved + "\n" + serverRow(created);
        // Preferences rejects values longer than 8192 characters, so a list that would exceed that
        // is refused before put.
        if (encoded.length() > 8192) {
            notice(t("Список серверів завеликий.", "The server list is too large."));
            return;
        }
        settings.put("servers", encoded);
        servers.add(created);
        // The filter is reset so the new server is visible whatever its category.
        filter = "";
        select(created);
    }

    private void queryServer() {
        DesktopProject.Server chosen = selected;
        // && binds tighter than ||, so the last clause means "neither the overview nor the server
        // page". A query needs no query already running, a selected server with a query port, and
        // one of those two pages showing.
        if (querying || chosen == null || chosen.queryPort() == 0 || page != Page.OVERVIEW && page != Page.SERVERS) return;
        querying = true;
        // The host is everything before the last colon. Only the query port is used; the game port
        // in the address is ignored here.
        int split = chosen.address().lastIndexOf(':');
        new SwingWorker<RustQuery.Status, Void>() {
            @Override protected RustQuery.Status doInBackground() throws Exception {
                return RustQuery.read(chosen.address().substring(0, split), chosen.queryPort());
            }

            @Override protected void done() {
                querying = false;
                // Clears the flag first so later queries can run. A result for a server that is no
                // longer selected, or arriving after the window closed, is dropped.
                if (!frame.isDisplayable() || chosen != selected) return;
                try {
                    RustQuery.Status current = get();
                    // Produces text like "12 / 32 · 48 ms". Any failure, including an exception
                    // thrown by the query, shows a fixed no-response message instead.
                    serverStatus = current.players() + " / " + current.capacity() + " · " + current.ping() + " ms";
                } catch (Exception ignored) {
                    serverStatus = t("Query не відповів", "Query did not respond");
                }
                // Re-renders only if a page that shows the status is still open.
                if (page == Page.OVERVIEW || page == Page.SERVERS) render();
            }
        }.execute();
    }

    /**
     * On the overview, a successful copy shows the status in the broadcast strip. On other pages,
     * a notice shows the status message, or the address itself when the clipboard was unavailable.
     */
    private void copyAddress() {
        if (selected == null) return;
        boolean copied = copyToClipboard(selected.address());
        if (copied && page == Page.OVERVIEW) render();
        else notice(copied ? status : selected.address());
    }

    /**
     * The system clipboard throws IllegalStateException when it is busy. That is reported as false
     * without setting the status.
     */
    private boolean copyToClipboard(String text) {
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
            status = t("Адресу скопійовано", "Address copied");
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * With a server selected, its address is copied and the user must confirm before the game
     * launches. With none, the STEAM URI opens straight away.
     */
    private void play() {
        if (selected != null) {
            String prompt = copyToClipboard(selected.address())
                    ? t("Запустити Steam? У меню підключення встав адресу сервера.",
                            "Launch Steam? Paste the server address in the game’s join menu.")
                    : t("Запустити Steam? У меню підключення введи адресу сервера.",
                            "Launch Steam? Enter the server address in the game’s join menu.");
            if (JOptionPane.showConfirmDialog(frame, prompt + "\n" + selected.address(), "Project Zomboid",
                    JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        }
        open(STEAM);
    }

    /**
     * Splits on commas, semicolons and whitespace and keeps 6–20 digit tokens, unique and in
     * first-seen order. "123456, 123456;abc 9876543" gives [123456, 9876543], and "" gives an
     * empty list.
     */
    private static List<String> workshopIds(String raw) {
        return Arrays.stream(raw.split("[,;\\s]+")).filter(item -> item.matches("[0-9]{6,20}"))
                .distinct().toList();
    }

    /**
     * Checking the ID against the digit pattern first keeps it a single plain path segment. An
     * item counts as present only if <root>/<id>/mods is a real directory (symbolic links are not
     * followed there). It also needs a regular file named mod.info in any letter case at most six
     * levels below.
     */
    static boolean hasWorkshopItem(Path root, String id) {
        if (root == null || !id.matches("[0-9]{6,20}")) return false;
        Path modsFolder = root.resolve(id).resolve("mods");
        if (!Files.isDirectory(modsFolder, LinkOption.NOFOLLOW_LINKS)) return false;
        try (Stream<Path> found = Files.find(modsFolder, 6,
                (candidate, attributes) -> attributes.isRegularFile()
                        && candidate.getFileName().toString().equalsIgnoreCase("mod.info"))) {
            return found.findFirst().isPresent();
        } catch (IOException | UncheckedIOException ignored) {
            return false;
        }
    }

    /**
     * Starts the chooser at the saved workshop folder, or else at a path derived from the game
     * folder. The choice is saved and then checked at once.
     */
    private void chooseWorkshopFolder() {
        Path initial = workshopFolder;
        if (initial == null && gameFolder != null && gameFolder.getParent() != null
                && gameFolder.getParent().getParent() != null) {
            // Goes up two levels from the game folder and then into the workshop content folder.
            // For example, /a/b/c becomes /a/workshop/content/108600.
            initial = gameFolder.getParent().getParent().resolve("workshop/content/108600");
        }
        Path chosen = chooseDirectory(t("Папка Steam Workshop · 108600", "Steam Workshop folder · 108600"), initial);
        if (chosen == null) return;
        workshopFolder = chosen;
        settings.put("workshop-folder", chosen.toString());
        checkWorkshop();
    }

    /**
     * Without a usable folder, this asks for one instead. chooseWorkshopFolder calls back here, so
     * it ends in either a check or a cancelled chooser.
     */
    private void checkWorkshop() {
        if (workshopFolder == null || !Files.isDirectory(workshopFolder)) {
            chooseWorkshopFolder();
            return;
        }
        List<String> ids = workshopIds(selected == null ? "" : selected.mods());
        // The server and folder are captured so work()'s done() can drop the result if either
        // changed while the disk scan ran.
        DesktopProject.Server checkedServer = selected;
        Path checkedFolder = workshopFolder;
        work(() -> new WorkshopCheck(checkedServer, checkedFolder, ids.size(), ids.stream()
                .filter(id -> hasWorkshopItem(checkedFolder, id)).collect(Collectors.toUnmodifiableSet())));
    }

    /**
     * Result of one disk scan. It is compared by identity against the current server and by
     * equality against the current folder before it is applied.
     */
    private record WorkshopCheck(DesktopProject.Server server, Path folder, int total, Set<String> found) {}

    private List<Path> backupFiles() {
        // A missing folder or a listing error both give an empty list.
        if (!Files.isDirectory(backups)) return List.of();
        try (var stream = Files.list(backups)) {
            // Keeps regular files named Zomboid-*.zip (symbolic links excluded) and sorts them by
            // modification time, newest first.
            return stream.filter(file -> Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
                    .filter(file -> file.getFileName().toString().startsWith("Zomboid-")
                            && file.getFileName().toString().endsWith(".zip"))
                    .sorted(Comparator.comparing((Path file) -> file.toFile().lastModified()).reversed()).toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    /**
     * The user picks a world folder and confirms the game is closed, because a save that changes
     * while it is copied can give an inconsistent archive. ZomboidSaves.backup then writes into
     * the backup folder.
     */
    private void backup() {
        if (busy) return;
        Path source = chooseDirectory(t("Вибери папку світу Zomboid", "Choose a Zomboid world folder"),
                home.resolve("Zomboid/Saves"));
        if (source == null) return;
        if (JOptionPane.showConfirmDialog(frame, t("Закрий гру, щоб сейв не змінювався під час копіювання.",
                        "Close the game so the save does not change while it is backed up."), "Project Zomboid",
                JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        work(() -> ZomboidSaves.backup(source, backups));
    }

    /**
     * Restores into a folder the user picks; the result is reported by work().
     */
    private void restore(Path backup) {
        if (busy) return;
        Path destination = chooseDirectory(t("Вибери місце для відновленої копії",
                "Choose where to restore a copy"), home);
        if (destination != null) work(() -> ZomboidSaves.restore(backup, destination));
    }

    /**
     * A saved game folder that no longer exists causes a prompt, and the new choice is saved.
     * Opening the folder itself runs through work().
     */
    private void openGameFolder() {
        if (gameFolder == null || !Files.isDirectory(gameFolder)) {
            Path chosen = chooseDirectory(t("Папка Project Zomboid", "Project Zomboid folder"), gameFolder);
            if (chosen == null) return;
            gameFolder = chosen;
            settings.put("game-folder", chosen.toString());
        }
        Path root = gameFolder;
        work(() -> {
            SystemOpen.folder(root);
            return null;
        });
    }

    /**
     * A blank value and a stored string that is no longer a valid path both give null, so callers
     * only deal with a missing folder.
     */
    private Path savedPath(String key) {
        String stored = settings.get(key, "");
        try {
            return stored.isBlank() ? null : Path.of(stored);
        } catch (InvalidPathException ignored) {
            return null;
        }
    }

    private Path chooseDirectory(String title, Path initial) {
        // Falls back to the home folder when no start folder is given or it no longer exists.
        JFileChooser chooser = new JFileChooser(initial != null && Files.isDirectory(initial) ? initial.toFile() : home.toFile());
        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        return chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile().toPath() : null;
    }

    /**
     * Returns to guest state: forgets the identity, the account and the cloud listing, leaves the
     * cloud tab and cancels any account load in progress.
     */
    private void clearAccount() {
        identity = null;
        account = null;
        cloudListing = null;
        cloudTab = false;
        if (loadingAccount != null) loadingAccount.cancel(true);
    }

    /**
     * Loads the account for the current identity. A non-null loadingAccount means a load is
     * already running, so a second call is ignored.
     */
    private void refreshAccount() {
        if (identity == null || loadingAccount != null) return;
        ForumIdentity currentIdentity = identity;
        loadingAccount = new SwingWorker<>() {
            @Override protected ZomboidAccount doInBackground() throws Exception {
                return ZomboidAccount.load(currentIdentity, project.publishedToken());
            }

            @Override protected void done() {
                loadingAccount = null;
                // The result is dropped if the window closed, the worker was cancelled, or the
                // user signed out or in again since the load began.
                if (!frame.isDisplayable() || identity != currentIdentity || isCancelled()) return;
                try {
                    account = get();
                } catch (Exception failure) {
                    // A "session_required" cause ends the session. Other failures are reported
                    // only on the store page, where the account data is shown.
                    if (failure.getCause() != null && "session_required".equals(failure.getCause().getMessage()))
                        clearAccount();
                    else if (page == Page.STORE) notice(t("Не вдалося отримати дані IC5.",
                            "Could not load IC5 account data."));
                }
                render();
            }
        };
        loadingAccount.execute();
    }

    /**
     * Works in three states. A sign-in in progress offers to cancel it. When signed in, a menu
     * opens the forum profile or signs out. When signed out, sign-in starts.
     */
    private void profile() {
        if (busy) return;
        if (signIn != null) {
            if (JOptionPane.showConfirmDialog(frame, t("Скасувати вхід?", "Cancel sign-in?"),
                    "IC5", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) signIn.cancel(true);
            return;
        }
        if (identity != null) {
            Object[] options = {t("Профіль IC5", "IC5 profile"), t("Вийти", "Sign out"), t("Закрити", "Close")};
            int choice = JOptionPane.showOptionDialog(frame, identity.name(), "IC5", JOptionPane.DEFAULT_OPTION,
                    JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
            if (choice == 0) open(FORUM.resolve("index.php?/profile/" + identity.id() + "-member/"));
            if (choice == 1) {
                // The account is cleared before the background sign-out, so the UI shows the guest
                // state right away whether or not the remote call succeeds.
                ForumIdentity current = identity;
                clearAccount();
                work(() -> {
                    current.signOut();
                    return null;
                });
                render();
            }
            return;
        }
        try {
            // The request is created on the event thread. The user sees its display code and must
            // confirm before the browser opens and the worker waits for approval.
            ForumIdentity.Request request = ForumIdentity.request();
            if (JOptionPane.showConfirmDialog(frame, t("Підтвердь код входу у браузері",
                            "Confirm the sign-in code in your browser") + "\n" + request.displayCode(),
                    "IC5", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
            signIn = new SwingWorker<>() {
                @Override protected ForumIdentity doInBackground() throws Exception {
                    SystemOpen.browse(request.browserUrl());
                    return request.await();
                }

                @Override protected void done() {
                    // Clears the pending worker before anything else, so profile() starts fresh
                    // next time. On success the identity is stored and the account loads straight
                    // away.
                    signIn = null;
                    if (!frame.isDisplayable()) return;
                    if (!isCancelled()) {
                        try {
                            identity = get();
                        } catch (Exception ignored) {
                            notice(t("Не вдалося підтвердити вхід IC5.", "IC5 sign-in was not confirmed."));
                        }
                    }
                    render();
                    if (identity != null) refreshAccount();
                }
            };
            signIn.execute();
        } catch (Exception ignored) {
            notice(t("Вхід IC5 недоступний.", "IC5 sign-in is unavailable."));
        }
    }

    /**
     * Browsing goes through work(), so it is blocked while another action runs and its failures
     * appear as notices.
     */
    private void open(URI uri) {
        work(() -> {
            SystemOpen.browse(uri);
            return null;
        });
    }

    /**
     * Runs one background task at a time. A call while busy is silently ignored, which callers
     * rely on to block double clicks. The wait cursor stays until done() runs.
     */
    private void work(Callable<?> task) {
        if (busy) return;
        busy = true;
        frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new SwingWorker<Object, Void>() {
            @Override protected Object doInBackground() throws Exception {
                return task.call();
            }

            @Override protected void done() {
                // Cleared before the displayable check, so the flag never stays set even after the
                // window has closed.
                busy = false;
                if (!frame.isDisplayable()) return;
                frame.setCursor(Cursor.getDefaultCursor());
                try {
                    Object value = get();
                    // Results are handled by type. A cloud listing replaces the stored one. A
                    // workshop check applies only if its server and folder still match. A Path is
                    // shown to the user after the re-render.
                    if (value instanceof ZomboidCloudClient.Listing listing) cloudListing = listing;
                    if (value instanceof WorkshopCheck check && check.server() == selected
                            && check.folder().equals(workshopFolder)) {
                        foundWorkshopMods = check.found();
                        // For example, 2 of 5 IDs found shows "… · 2 / 5".
                        status = t("Моди з mod.info", "Mods with mod.info") + " · "
                                + foundWorkshopMods.size() + " / " + check.total();
                    }
                    render();
                    if (value instanceof Path path) notice(path.toString());
                } catch (Exception failure) {
                    // get() wraps task failures in an ExecutionException, so the original
                    // exception's message is the one matched below.
                    Throwable cause = failure.getCause() == null ? failure : failure.getCause();
                    if ("session_required".equals(cause.getMessage())) {
                        clearAccount();
                        render();
                        notice(t("Сесія IC5 завершилася. Увійди знову.",
                                "The IC5 session expired. Sign in again."));
                    } else {
                        String reason = cause.getMessage() == null ? "" : cause.getMessage();
                        // Known reasons become friendly text. Any other message is shown after a
                        // generic line, or nothing after it when the message is null.
                        String text = switch (reason) {
                            case "zomboid_save_required" -> t("Вибери копію світу з папки сейвів Project Zomboid.",
                                    "Choose a backup of a Project Zomboid world.");
                            case "quota_exceeded" -> t("Хмара заповнена. Можна видалити стару копію.",
                                    "Cloud storage is full. You can delete an older backup.");
                            default -> t("Не вдалося виконати дію.", "Could not complete the action.")
                                    + "\n" + reason;
                        };
                        notice(text);
                    }
                }
            }
        }.execute();
    }

    private void notice(String text) {
        JOptionPane.showMessageDialog(frame, text, "Project Zomboid", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * A rounded, riveted PanelSurface with equal padding on all sides.
     */
    private static JPanel plate(LayoutManager layout, Color color, int padding) {
        JPanel panel = new PanelSurface(layout, color, 15, true);
        panel.setBorder(BorderFactory.createEmptyBorder(padding, padding, padding, padding));
        return panel;
    }

    private static JLabel heading(String text, int size, Color color) {
        JLabel label = label(text, size, color, true);
        // Derives a condensed-width font from the bold label font.
        Map<TextAttribute, Object> attributes = Map.of(TextAttribute.WIDTH, TextAttribute.WIDTH_CONDENSED);
        label.setFont(label.getFont().deriveFont(attributes));
        return label;
    }

    /**
     * Draws its own rounded, gradient background and optional rivets. setOpaque(false) leaves the
     * corners outside the rounded shape transparent, so the parent shows through.
     */
    private static final class PanelSurface extends JPanel {
        private final int rounding;
        private final boolean rivets;
        PanelSurface(LayoutManager layout, Color color, int rounding, boolean rivets) {
            super(layout);
            this.rounding = rounding;
            this.rivets = rivets;
            setBackground(color);
            setOpaque(false);
        }

        @Override protected void paintComponent(Graphics destination) {
            Graphics2D g = (Graphics2D) destination.create();
            try {
                int width = getWidth(), height = getHeight();
                // Panels of zero or one pixel wide or high are skipped, since the shapes would
                // have negative sizes.
                if (width <= 1 || height <= 1) return;
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // The gradient runs from a lighter tone of the background colour to the colour
                // itself over the top min(170, height) pixels, so tall panels are flat below that.
                g.setPaint(new GradientPaint(0, 0, getBackground().brighter(), 0, Math.min(170, height), getBackground()));
                g.fillRoundRect(0, 0, width - 1, height - 1, rounding, rounding);
                g.setColor(BORDER);
                g.drawRoundRect(0, 0, width - 1, height - 1, rounding, rounding);
                // Riveted panels get a faint inset outline. When larger than 92×98 they also get
                // four small studs near the corners.
                if (rivets) {
                    g.setColor(new Color(0, 0, 0, 48));
                    g.drawRoundRect(3, 3, width - 7, height - 7, Math.max(3, rounding - 3), Math.max(3, rounding - 3));
                    if (height > 98 && width > 92) for (int x : new int[] { 7, width - 11 })
                        for (int y : new int[] { 7, height - 11 }) {
                            g.setColor(new Color(24, 24, 18, 130));
                            g.fillOval(x, y, 4, 4);
                            g.setColor(new Color(226, 215, 164, 110));
                            g.drawLine(x + 1, y + 2, x + 3, y + 1);
                        }
                }
            } finally {
                g.dispose();
            }
        }
    }

    /**
     * A transparent vertical BoxLayout panel. Children are left-aligned so BoxLayout lines them
     * up.
     */
    private static JPanel column() {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        return panel;
    }

    /**
     * A transparent, wrapping row of controls. The 37-pixel maximum height keeps a vertical
     * BoxLayout from stretching it.
     */
    private static JPanel flow(int gap) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING, gap, 2));
        panel.setOpaque(false);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 37));
        return panel;
    }

    private static JLabel label(String text, int size, Color color, boolean bold) {
        // Swing renders text as HTML only when it starts with "<html". A leading space turns that
        // off, so text from settings or servers is shown as written, and the tooltip reuses the
        // same safe text.
        JLabel label = new JLabel(text.startsWith("<html") ? " " + text : text);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        label.setFont(new Font("SansSerif", bold ? Font.BOLD : Font.PLAIN, size));
        label.setForeground(color);
        label.setToolTipText(label.getText());
        return label;
    }

    /**
     * A read-only, word-wrapping text block. The row count is a rough estimate of about 45
     * characters per line.
     */
    private static JTextArea paragraph(String value, Color color) {
        JTextArea text = new JTextArea(value);
        text.setOpaque(false);
        text.setEditable(false);
        text.setFocusable(false);
        text.setWrapStyleWord(true);
        text.setLineWrap(true);
        // Up to 45 characters gives one row. Longer text gives ceil(length / 45), at most 7. For
        // example, 100 characters gives (144 / 45) = 3 rows, and 400 characters gives 9, capped at
        // 7.
        text.setRows(value.length() > 45 ? Math.min(7, (value.length() + 44) / 45) : 1);
        text.setAlignmentX(Component.LEFT_ALIGNMENT);
        text.setFont(new Font("SansSerif", Font.PLAIN, 12));
        text.setForeground(color);
        return text;
    }

    /** Creates a styled button that runs the action when clicked. */
    private static JButton button(String text, Runnable action, boolean primary) {
        JButton button = new StyledButton(text, primary, false);
        button.addActionListener(event -> action.run());
        return button;
    }

    /**
     * A button with its own painting. "active" is amber and bold, "compact" is used for tabs and
     * window controls, and "paper" is the light style on the dossier note.
     */
    private static final class StyledButton extends JButton {
        private final boolean active, compact, paper;

        StyledButton(String label, boolean active, boolean compact) {
            this(label, active, compact, false);
        }

        StyledButton(String label, boolean active, boolean compact, boolean paper) {
            // Same HTML guard as label().
            super(label.startsWith("<html") ? " " + label : label);
            this.active = active;
            this.compact = compact;
            this.paper = paper;
            setAlignmentX(Component.LEFT_ALIGNMENT);
            setFont(new Font("SansSerif", active ? Font.BOLD : Font.PLAIN, compact ? 11 : 12));
            setForeground(active || paper ? DARK : INK);
            setContentAreaFilled(false);
            setOpaque(false);
            setBorder(BorderFactory.createEmptyBorder(compact ? 5 : 7, compact ? 8 : 9,
                    compact ? 5 : 7, compact ? 8 : 9));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setToolTipText(getText());
        }

        @Override protected void paintComponent(Graphics destination) {
            Graphics2D g = (Graphics2D) destination.create();
            try {
                int width = getWidth() - 1, height = getHeight() - 1;
                // Compact buttons use a pill-like 21-pixel arc; the others use 10.
                int arc = compact ? 21 : 10;
                Color top = active ? new Color(244, 186, 65) : paper
                        ? new Color(234, 219, 184) : new Color(65, 67, 53);
                Color bottom = active ? new Color(192, 121, 23)
                        : paper ? new Color(207, 186, 140) : new Color(44, 46, 36);
                // Hover lightens the top of the gradient, and pressing while armed darkens it.
                if (getModel().isRollover()) top = top.brighter();
                if (getModel().isArmed() && getModel().isPressed()) top = top.darker();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Inactive compact buttons stay flat until hovered or focused, which keeps
                // unselected tabs plain. Only the text is painted.
                if (compact && !active && !getModel().isRollover() && !isFocusOwner()) {
                    super.paintComponent(destination);
                    return;
                }
                g.setPaint(new GradientPaint(0, 0, top, 0, Math.max(1, height), bottom));
                g.fillRoundRect(0, 0, width, height, arc, arc);
                g.setColor(isFocusOwner() || active ? new Color(242, 181, 64)
                        : paper ? new Color(136, 115, 78) : BORDER);
                g.drawRoundRect(0, 0, width, height, arc, arc);
            } finally {
                g.dispose();
            }
            // Content-area filling is off, so the default painting adds just the text and icon
            // over the custom background.
            super.paintComponent(destination);
        }
    }

    /**
     * Fills its area with an image, cropped to cover it without distortion. It can fade the bottom
     * into the overview panel colour.
     */
    private static final class Art extends JComponent {
        private final BufferedImage art;
        private final int height;
        private final boolean fade;

        Art(BufferedImage art, int height) { this(art, height, false); }

        Art(BufferedImage art, int height, boolean fade) {
            this.art = art;
            this.height = height;
            this.fade = fade;
            setAlignmentX(Component.LEFT_ALIGNMENT);
        }

        /**
         * The fixed height comes from the constructor. The width can grow without limit, so
         * BoxLayout columns give it their full width.
         */
        @Override public Dimension getPreferredSize() { return new Dimension(170, height); }
        @Override public Dimension getMaximumSize() { return new Dimension(Integer.MAX_VALUE, height); }

        @Override protected void paintComponent(Graphics destination) {
            Graphics2D g = (Graphics2D) destination.create();
            try {
                Insets in = getInsets();
                int width = getWidth() - in.left - in.right;
                int areaHeight = getHeight() - in.top - in.bottom;
                if (width <= 0 || areaHeight <= 0) return;
                // "Cover" scaling: the larger ratio makes the image fill both directions, and the
                // overflow is centred and clipped. A 1000×500 image in 250×226 scales by max(0.25,
                // 0.452) = 0.452 to 452×226, drawn at x = (250 − 452) / 2 = −101.
                double scale = Math.max((double) width / art.getWidth(), (double) areaHeight / art.getHeight());
                int drawWidth = (int) Math.ceil(scale * art.getWidth());
                int drawHeight = (int) Math.ceil(scale * art.getHeight());
                g.clipRect(in.left, in.top, width, areaHeight);
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.drawImage(art, in.left + (width - drawWidth) / 2, in.top + (areaHeight - drawHeight) / 2,
                        drawWidth, drawHeight, null);
                // Over the bottom min(125, height) pixels, a gradient runs from transparent to the
                // overview panel colour, so the picture blends into the text below it.
                if (fade) {
                    int y = in.top + areaHeight;
                    g.setPaint(new GradientPaint(0, y - Math.min(125, areaHeight),
                            new Color(33, 36, 27, 0), 0, y, new Color(33, 36, 27)));
                    g.fillRect(in.left, in.top, width, areaHeight);
                }
            } finally {
                g.dispose();
            }
        }
    }
}
