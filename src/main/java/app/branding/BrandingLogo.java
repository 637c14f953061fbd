package app.branding;

/**
 * A partner logo from the settings screen: where the image is, its name and the text a screen
 * reader says for it.
 */
public class BrandingLogo {
    public final String uri;
    public final String name;
    public final String accessibilityText;

    public BrandingLogo(String uri, String name, String accessibilityText) {
        this.uri = uri;
        this.name = name;
        this.accessibilityText = accessibilityText;
    }
}
