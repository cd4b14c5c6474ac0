package se.pridatra.model;

import java.util.Vector;

/**
 * A page that shows info only and can't be shared or saved.
 */
public class InfoPage extends Page {

    /**
     * Create an info page.
     */
    public InfoPage(String label, String name) {
        this.label = label;
        this.name  = name;
    }

    /**
     * Return the default layout.
     */
    @Override
    public Vector getDefaultSections() {
        // A new vector is built on each call, so hasSection rebuilds it every time it is asked.
        Vector defaults = new Vector();
        defaults.addElement("info");
        // noShare and noSave make isShareable and isSaveable return false.
        defaults.addElement("noShare");
        defaults.addElement("noSave");
        defaults.addElement("noTopIcon");
        return defaults;
    }

}
