/*
 * Static helpers over TextResources: loading, unloading and fetching text by id from one fixed
 * resource file, and choosing the language.
 */
package unnamed;

public abstract class DialogHelper extends BaseForm
{
    public static void unloadText(final int id) {
        TextResources.unload(id);
    }
    
    public static void loadText(final int id) {
        TextResources.load(id, "/text_.utf8");
    }
    
    public static char[] getText(final int id) {
        return TextResources.getString(id);
    }
    
    public static int getLanguage() {
        return TextResources.getLanguage();
    }
    
    /**
     * Besides switching TextResources, this reconfigures ConnectionFactory for the midlet, passing
     * the language code when one exists. Passing -1 skips that step.
     */
    public static void setLanguage(final int language) {
        TextResources.setLanguage(language);
        if (language != -1) {
            final char[] languageCode;
            if ((languageCode = TextResources.getLanguageCode(language)) != null) {
                ConnectionFactory.setUp(AppMidlet.getMidlet(), new String(languageCode));
            }
            else {
                ConnectionFactory.setUp(AppMidlet.getMidlet());
            }
        }
    }
    
    public static void loadLanguages() {
        TextResources.loadLanguages();
    }
    
    public static boolean hasMultiple() {
        return TextResources.getLanguageCount() > 1;
    }
    
    /**
     * True only when there is more than one language and communityId is not 2.
     */
    public final boolean canContinue() {
        return hasMultiple() && super.communityId != 2;
    }
    
    public static char[] getLanguageName(final int language) {
        return TextResources.getLanguageName(language);
    }
    
    public static int getLanguageCount() {
        return TextResources.getLanguageCount();
    }
    
    /**
     * Fills the args into the text first, then wraps the result to the given width with the font,
     * giving one char array per line.
     */
    public static char[][] buildLines(final BitmapFont bitmapFont, final char[] text, final int width, final char[][] args) {
        return TextResources.wrapText(bitmapFont, TextResources.formatArgs(text, args), width);
    }
}
