/*
 * Wraps a Retrofit interface for the helpdesk's ticket endpoints behind a lazily created
 * singleton, whose OkHttp client adds a Basic Authorization header to every call. Each method
 * returns an RxJava Observable, and the request goes out only when it is subscribed. The list
 * calls return the Retrofit Response so callers can read the link header, which
 * getNextLinkQueryMap turns into the next page's query. Ticket creation builds a multipart form,
 * and updateTicket sends the group payload from TicketEntity.toUpdatePayload.
 */
package com.obtazo.swiftlink.mirror.feedback.Freshdesk;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import api.HttpClient;
import app.support.StoreLinks;

import io.reactivex.Observable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 * Client of the helpdesk's ticket API (tickets, conversations, notes). It signs in with the API
 * key kept in StoreLinks; its host follows the "account.server" setting like the other servers.
 */
public class TicketMethods {
    private static TicketMethods instance;

    interface TicketApi {
        @GET("api/v2/tickets")
        Observable<Response<List<TicketEntity>>> getTickets(@QueryMap Map<String, Object> query);

        @GET("api/v2/tickets/{id}")
        Observable<TicketEntity> viewTicket(@Path("id") String id);

        @GET("api/v2/tickets/{id}/conversations")
        Observable<Response<List<ConversationEntity>>> getConversations(@Path("id") long id, @QueryMap Map<String, String> query);

        @POST("api/v2/tickets/{id}/notes")
        Observable<ConversationEntity> createNote(@Path("id") long id, @Body ConversationEntity note);

        @Multipart
        @POST("api/v2/tickets")
        Observable<TicketEntity> createTicket(@Part List<MultipartBody.Part> parts);

        @PUT("api/v2/tickets/{id}")
        Observable<TicketEntity> updateTicket(@Path("id") long id, @Body TicketEntity.UpdatePayload payload);
    }

    private final TicketApi api;

    /**
     * synchronized makes concurrent first calls share one instance, so the client and interface
     * are built once.
     */
    public static synchronized TicketMethods getInstance() {
        if (instance == null) {
            instance = new TicketMethods();
        }
        return instance;
    }

    private TicketMethods() {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            // The text is read on every request, so a change in StoreLinks applies without
            // rebuilding the client. With ":X" appended it forms the user:password pair of Basic
            // auth, Base64-encoded on one line by NO_WRAP, since header values can't hold line
            // breaks.
            String key = StoreLinks.getInstance().getText() + ":X";
            Request request = chain.request().newBuilder()
                    .header("Authorization", "Basic " + Base64.encodeToString(key.getBytes(), Base64.NO_WRAP))
                    .build();
            return chain.proceed(request);
        }).build();
        // Retrofit requires the base URL to end in '/', and the relative api/v2 paths are resolved
        // against it.
        api = new Retrofit.Builder()
                .baseUrl(HttpClient.onHost("https://helpdesk.example/"))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(TicketApi.class);
    }

    public Observable<Response<List<TicketEntity>>> getTicketsObservable(Map<String, Object> query) {
        return api.getTickets(query);
    }

    public Observable<TicketEntity> getViewTicketObservable(String ticketId) {
        return api.viewTicket(ticketId);
    }

    public Observable<Response<List<ConversationEntity>>> getConversationsByTicketIdObservable(long ticketId, Map<String, String> query) {
        return api.getConversations(ticketId, query);
    }

    public Observable<ConversationEntity> getCreateNoteObservable(long ticketId, ConversationEntity note) {
        return api.createNote(ticketId, note);
    }

    /**
     * Sends the ticket's fields and the attachments' contents as one multipart form.
     */
    public Observable<TicketEntity> createTicket(Context context, TicketEntity ticket, List<Uri> attachments) throws IOException {
        List<MultipartBody.Part> parts = new ArrayList<>();
        // attachments must be non-null, and an empty list sends only the fields; an unreadable
        // attachment throws IOException from this method before any request exists.
        parts.add(MultipartBody.Part.createFormData("email", ticket.getEmail()));
        parts.add(MultipartBody.Part.createFormData("name", ticket.getName()));
        parts.add(MultipartBody.Part.createFormData("subject", ticket.getSubject()));
        parts.add(MultipartBody.Part.createFormData("description", ticket.getDescription()));
        // Status is always sent as 2, the value TicketEntity.Status maps to Open, whatever the
        // ticket holds; priority is also fixed.
        parts.add(MultipartBody.Part.createFormData("status", "2"));
        parts.add(MultipartBody.Part.createFormData("priority", "1"));
        if (ticket.getTags() != null) {
            for (String tag : ticket.getTags()) {
                // Repeating the tags[] part once per tag sends the list; null tags send no part.
                parts.add(MultipartBody.Part.createFormData("tags[]", tag));
            }
        }
        for (Uri uri : attachments) {
            String type = context.getContentResolver().getType(uri);
            // Each file is read fully into memory before the form is built, so every attachment
            // costs its whole size in heap.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                parts.add(MultipartBody.Part.createFormData("attachments[]", uri.getLastPathSegment(),
                        RequestBody.create(MediaType.parse(type == null ? "application/octet-stream" : type), out.toByteArray())));
            }
        }
        return api.createTicket(parts);
    }

    public Observable<TicketEntity> updateTicket(TicketEntity.UpdatePayload payload) {
        // Takes the id from the payload for the path, as the body leaves it out.
        return api.updateTicket(payload.id, payload);
    }

    /**
     * The query of the "next" link in a paged answer's link header, e.g.
     * {@code <https://h/api/v2/tickets?page=2&email=a>; rel="next"} gives page=2, email=a. Empty when
     * there is no next page.
     */
    public static Map<String, String> getNextLinkQueryMap(String link) {
        Map<String, String> map = new HashMap<>();
        // A missing header means there is no next page, the same as an empty map.
        if (link == null) {
            return map;
        }
        // find keeps scanning past entries such as rel="prev", and only the first rel="next" entry
        // is used.
        Matcher matcher = Pattern.compile("<([^>]*)>\\s*;\\s*rel=\"next\"").matcher(link);
        if (matcher.find()) {
            Uri uri = Uri.parse(matcher.group(1));
            // Uri returns decoded values, and a name repeated in the link keeps only its first
            // value; the map can be passed straight back as the next page's query.
            for (String name : uri.getQueryParameterNames()) {
                map.put(name, uri.getQueryParameter(name));
            }
        }
        return map;
    }
}
