/*
 * Form part holding plain text; its length is the text's byte count in the platform's default
 * charset.
 */
package app.httpbody;

public class TextPart extends BasePart {
    String text;

    public TextPart(String name, String text) {
        super(name, text.getBytes().length, null);
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
