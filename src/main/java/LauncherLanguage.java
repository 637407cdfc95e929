/**
 * The two languages the launcher's texts come in. The current language shows the menu from the
 * header button, with its own item ticked, and applyToSwing makes the choice Swing's default
 * locale, so dialogs and choosers follow it.
 */
enum LauncherLanguage {
    UKRAINIAN("uk", "Українська"), ENGLISH("en", "English");

    final String tag;
    private final String title;

    LauncherLanguage(String tag, String title) {
        this.tag = tag;
        this.title = title;
    }

    /** Pops one item per language under the anchor; dark draws the menu in the launcher's colours. */
    void showMenu(javax.swing.JButton anchor, java.util.function.Consumer<LauncherLanguage> onChoice, boolean dark) {
        var menu = new javax.swing.JPopupMenu();
        for (var language : values()) {
            var item = new javax.swing.JRadioButtonMenuItem(language.title, language == this);
            if (dark) {
                item.setBackground(new java.awt.Color(41, 44, 34));
                item.setForeground(new java.awt.Color(238, 229, 202));
            }
            item.addActionListener(event -> onChoice.accept(language));
            menu.add(item);
        }
        menu.show(anchor, 0, anchor.getHeight());
    }

    void applyToSwing() {
        var locale = java.util.Locale.forLanguageTag(tag);
        java.util.Locale.setDefault(locale);
        javax.swing.JComponent.setDefaultLocale(locale);
    }
}
