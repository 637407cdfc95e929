/**
 * Stand-in for the sponsored-content service of the launcher, which is not rebuilt here. attach
 * hands back the button it is given, with a translated tooltip, and a click opens the game's
 * sponsor page in the browser through SystemOpen. No ads are fetched or shown.
 */
final class LauncherPromotions {
    private static final java.net.URI SPONSORS = java.net.URI.create("https://community-forum.example/sponsored/");
    private final String game;
    private final java.util.function.BinaryOperator<String> translator;

    /** The translator picks one text of a (localized, English) pair in the current language. */
    LauncherPromotions(String game, java.util.function.BinaryOperator<String> translator) {
        this.game = game;
        this.translator = translator;
    }

    java.awt.Component attach(javax.swing.JButton button) {
        button.setToolTipText(translator.apply("Партнери спільноти", "Community sponsors"));
        button.addActionListener(event -> {
            try {
                SystemOpen.browse(SPONSORS.resolve("?game=" + game));
            } catch (java.io.IOException failure) {
                javax.swing.JOptionPane.showMessageDialog(button, failure.getMessage(), "PLAY-GAME",
                        javax.swing.JOptionPane.WARNING_MESSAGE);
            }
        });
        return button;
    }
}
