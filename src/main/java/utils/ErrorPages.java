package utils;

/** The page a web screen shows when a page can't be reached; [title] and [body] are filled in. */
public class ErrorPages {
    public static final String PAGE_TEMPLATE = "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head>"
            + "<body style=\"font-family:sans-serif;text-align:center;padding-top:30%\"><h3>[title]</h3><p>[body]</p></body></html>";
}
