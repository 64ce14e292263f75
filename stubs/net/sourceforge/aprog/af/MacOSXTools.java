/*
 * Stand-in for net.sourceforge.aprog.af.MacOSXTools, written from this project's calls:
 * only the members that the project uses, doing the work that its callers expect.
 */
package net.sourceforge.aprog.af;

/**
 * Sets the system properties that the macOS look and feel reads; elsewhere they have no effect.
 */
public final class MacOSXTools {

    public static final boolean MAC_OS_X = System.getProperty("os.name", "").toLowerCase().startsWith("mac");

    static final String USE_SCREEN_MENU_BAR = "apple.laf.useScreenMenuBar";

    static final String APPLICATION_NAME = "apple.awt.application.name";

    static final String ABOUT_NAME = "com.apple.mrj.application.apple.menu.about.name";

    private MacOSXTools() {
        // Static members only
    }

    /**
     * Puts the menu bar of the frames at the top of the screen (macOS only).
     */
    public static void useScreenMenuBar() {
        System.setProperty(USE_SCREEN_MENU_BAR, "true");
    }

    public static boolean getUseScreenMenuBar() {
        return Boolean.getBoolean(USE_SCREEN_MENU_BAR);
    }

    /**
     * Names the application in the macOS application menu; the About action also shows this name.
     */
    public static void setApplicationName(final String applicationName) {
        System.setProperty(APPLICATION_NAME, applicationName);
        System.setProperty(ABOUT_NAME, applicationName);
    }

}
