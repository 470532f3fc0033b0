/*
 * Sends a batch of texts to a translation service as a JSON array of objects with a "Text" key and
 * returns the reply as raw text; extractResults then parses such a reply into one
 * TranslationResult per input, each holding its translations and their target language. translate
 * blocks the calling thread on the network, for up to the client's 15-second call timeout, so it
 * must not run on the main thread.
 */
package support;

import api.HttpClient;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Asks the translation service for English versions of texts; the answer holds one result per
 * text, in the order asked.
 */
public class Translator {
    /**
     * One client shared by all calls, so connections are pooled; the call timeout covers the whole
     * exchange, reading the reply body included.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build();

    /**
     * Returns the service's answer as it came; a refusal throws.
     */
    public static String translate(List<String> texts) throws IOException {
        // Two texts "Hola" and "Bonjour" become [{"Text":"Hola"},{"Text":"Bonjour"}]; an empty
        // list sends "[]".
        List<TextItem> items = new ArrayList<>();
        for (String text : texts) {
            items.add(new TextItem(text));
        }
        Request request = new Request.Builder()
                .url(HttpClient.onHost("https://translator.example/translate?api-version=3.0&to=en"))
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(items)))
                .build();
        // Try-with-resources closes the response, freeing its connection, whether the body is read
        // or an exception is thrown.
        try (Response response = client.newCall(request).execute()) {
            // Any status outside 2xx, or a reply without a body, becomes an IOException naming the
            // HTTP status code.
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("translation refused: " + response.code());
            }
            return response.body().string();
        }
    }

    public static List<TranslationResult> extractResults(String json) {
        // The anonymous TypeToken subclass keeps the generic List type, which Gson needs to build
        // TranslationResult elements rather than plain maps.
        return new Gson().fromJson(json, new TypeToken<List<TranslationResult>>() {
        }.getType());
    }

    static class TextItem {
        @SerializedName("Text")
        String text;

        TextItem(String text) {
            this.text = text;
        }
    }

    public static class TranslationResult {
        @SerializedName("translations")
        private List<TranslationItem> translations;

        public List<TranslationItem> getTranslations() {
            return translations;
        }
    }

    public static class TranslationItem {
        @SerializedName("text")
        private String text;
        /**
         * The reply's "to" key, the target language of the translation, is stored as language.
         */
        @SerializedName("to")
        private String language;

        public String getText() {
            return text;
        }

        public String getLanguage() {
            return language;
        }
    }
}
